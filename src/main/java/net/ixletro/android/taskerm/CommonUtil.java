package net.ixletro.android.taskerm;

/**
 * The app's shared helpers for views, dialogs, text, files and system services. The calls made
 * through AndroidUtil and DialogUtil in the first commit are the same helpers and live here.
 */
public class CommonUtil
{
}
