package net.ixletro.android.taskerm;

import android.bluetooth.BluetoothDevice;
import android.content.res.Resources;

/**
 * A Bluetooth device as the Bluetooth states see it. A connected device is reported as the text
 * "address/name", which parseAddress and parseName take apart.
 */
public class BluetoothData
{
	private final String name, address;
	private final int deviceClass, type;

	public BluetoothData(String name, String address, int deviceClass, int type)
	{
		this.name = name;
		this.address = address;
		this.deviceClass = deviceClass;
		this.type = type;
	}

	public static String parseAddress(String datum)
	{
		int slash = datum.indexOf('/');
		return slash == -1 ? datum : datum.substring(0, slash);
	}

	/**
	 * "" when the datum holds no name.
	 */
	public static String parseName(String datum)
	{
		int slash = datum.indexOf('/');
		return slash == -1 ? "" : datum.substring(slash + 1);
	}

	/**
	 * Classic and dual-mode devices, and those of unknown type, are standard devices.
	 */
	public static boolean isPhoneType(int type) { return type != BluetoothDevice.DEVICE_TYPE_LE; }

	public static boolean isLeType(int type) { return type == BluetoothDevice.DEVICE_TYPE_LE || type == BluetoothDevice.DEVICE_TYPE_DUAL; }

	public String getName() { return name; }
	public String getAddress() { return address; }
	public int getDeviceClass() { return deviceClass; }
	public int getType() { return type; }
	public boolean isPhone() { return isPhoneType(type); }
	public boolean isLe() { return isLeType(type); }

	public String getClassName(Resources res) { return StateBluetoothEvent.getClassName(res, deviceClass); }
}
