package net.ixletro.android.taskerm;

import android.bluetooth.BluetoothClass;
import android.content.res.Resources;

/**
 * The major Bluetooth device classes the Bluetooth states offer, by option index; index 0 stands
 * for any class, which classFromIndex gives as 9999.
 */
public class StateBluetoothEvent
{
	public static final int ANY_CLASS = 9999;

	private static final int[] CLASSES = { ANY_CLASS, BluetoothClass.Device.Major.MISC, BluetoothClass.Device.Major.COMPUTER,
			BluetoothClass.Device.Major.PHONE, BluetoothClass.Device.Major.NETWORKING, BluetoothClass.Device.Major.AUDIO_VIDEO,
			BluetoothClass.Device.Major.PERIPHERAL, BluetoothClass.Device.Major.IMAGING, BluetoothClass.Device.Major.WEARABLE,
			BluetoothClass.Device.Major.TOY, BluetoothClass.Device.Major.HEALTH, BluetoothClass.Device.Major.UNCATEGORIZED };

	/**
	 * An index outside the options counts as any class.
	 */
	public static int classFromIndex(int index) { return (index > 0 && index < CLASSES.length) ? CLASSES[index] : ANY_CLASS; }

	/**
	 * The label of a major class; the number itself for a class not offered.
	 */
	public static String getClassName(Resources res, int majorClass)
	{
		for (int i = 1; i < CLASSES.length; i++)
			if (CLASSES[i] == majorClass) return ServiceUtil.getBluetoothClassNames(res)[i];
		return String.valueOf(majorClass);
	}
}
