package net.ixletro.android.taskerm;

import android.content.res.Resources;
import android.hardware.usb.UsbConstants;

/**
 * The USB device classes the USB state offers, by option index; index 0 stands for any class.
 */
public class USBHandler
{
	private static final int[] TYPES = { -1, UsbConstants.USB_CLASS_AUDIO, UsbConstants.USB_CLASS_COMM, UsbConstants.USB_CLASS_HID,
			UsbConstants.USB_CLASS_STILL_IMAGE, UsbConstants.USB_CLASS_PRINTER, UsbConstants.USB_CLASS_MASS_STORAGE,
			UsbConstants.USB_CLASS_HUB, UsbConstants.USB_CLASS_VIDEO };

	/**
	 * The option index of a class, 0 (any) for a class not offered.
	 */
	public static int getIndex(int type)
	{
		for (int i = 1; i < TYPES.length; i++)
			if (TYPES[i] == type) return i;
		return 0;
	}

	/**
	 * The class of an option index, -1 for any or an unknown index.
	 */
	public static int getType(int index) { return (index > 0 && index < TYPES.length) ? TYPES[index] : -1; }

	public static String[] getClassNames(Resources r) { return ResourceUtil.getStringArray(r, R.array.usb_classes); }
}
