/*
 * Gives the target SDK level from the context's application info.
 */
package net.ixletro.android.taskerm;

import android.content.Context;

public class SdkUtil
{
	public static int getTargetSdk(Context context) { return context.getApplicationInfo().targetSdkVersion; }
}
