package net.ixletro.android.taskerm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * What the states need of the running service: the variables their args use, Bluetooth, and
 * option labels. A variable is %name; it is global when its name has a capital letter, else local.
 */
public class ServiceUtil
{
	private static boolean isGlobal(String name) { return !name.equals(name.toLowerCase()); }

	private static void addVariables(String text, Set<String> names, boolean locals, boolean globals)
	{
		Matcher m = TextUtil.VARIABLE.matcher(text);
		while (m.find())
			if (isGlobal(m.group()) ? globals : locals)
				names.add(m.group());
	}

	/**
	 * Adds the variables in the text and number args of a state and in its condition, the local
	 * ones, the global ones, or both.
	 */
	public static void collectVariables(TaskerState state, Set<String> names, boolean locals, boolean globals)
	{
		for (int i = 0; i < state.getArgCount(); i++) {
			int type = state.getArgType(i);
			if (type == 1)
				addVariables(state.getStringArg(i).getValue(), names, locals, globals);
			else if (type == 0 && state.getIntArg(i).hasVariable())
				addVariables(state.getIntArg(i).getVariable(), names, locals, globals);
		}
		if (state.hasCondition())
			for (ConditionItem item : state.getCondition().getData().getItems()) {
				addVariables(item.lhs, names, locals, globals);
				addVariables(item.rhs, names, locals, globals);
			}
	}

	public static boolean containsVariables(String text) { return text != null && TextUtil.VARIABLE.matcher(text).find(); }

	/**
	 * Whether text names the variable; ignoreCase lets %Cell stand for %CELL.
	 */
	public static boolean usesVariable(String text, String name, boolean ignoreCase)
	{
		if (text == null) return false;
		Matcher m = TextUtil.VARIABLE.matcher(text);
		while (m.find())
			if (ignoreCase ? m.group().equalsIgnoreCase(name) : m.group().equals(name))
				return true;
		return false;
	}

	public static BluetoothAdapter getBluetoothAdapter(Context context)
	{
		BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		return bm == null ? null : bm.getAdapter();
	}

	/**
	 * The bonded devices' names, addresses, or both as "name\naddress"; none when Bluetooth is
	 * missing, off or not permitted.
	 */
	public static String[] getBondedDeviceNames(boolean names, boolean addresses)
	{
		List<String> result = new ArrayList<String>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		try {
			if (adapter != null && adapter.isEnabled())
				for (BluetoothDevice device : adapter.getBondedDevices()) {
					String name = device.getName() == null ? "" : device.getName();
					result.add(names && addresses ? name + "\n" + device.getAddress() : names ? name : device.getAddress());
				}
		} catch (SecurityException e) {
			Logger.warn("ServiceUtil", "getBondedDeviceNames", e);
		}
		return result.toArray(new String[0]);
	}

	public static boolean hasBluetoothLe(PackageManager pm) { return pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE); }

	public static boolean isBluetoothAvailable(Context context) { return getBluetoothAdapter(context) != null; }

	/**
	 * The major Bluetooth device class options, index 0 being any class.
	 */
	public static String[] getBluetoothClassNames(Resources res) { return ResourceUtil.getStringArray(res, R.array.bt_device_classes); }
}
