package net.ixletro.android.taskerm;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.res.Resources;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the states need of the running service: the variables their args use, Bluetooth, and
 * option labels. A variable is %name; it is global when its name has a capital letter, else local.
 */
public class ServiceUtil
{
	private static final Pattern VARIABLE = Pattern.compile("%[A-Za-z][A-Za-z0-9_]*");

	private static boolean isGlobal(String name) { return !name.equals(name.toLowerCase()); }

	private static void addVariables(String text, Set<String> names, boolean locals, boolean globals)
	{
		Matcher m = VARIABLE.matcher(text);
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

	public static boolean containsVariables(String text) { return text != null && VARIABLE.matcher(text).find(); }

	/**
	 * Whether text names the variable; ignoreCase lets %Cell stand for %CELL.
	 */
	public static boolean usesVariable(String text, String name, boolean ignoreCase)
	{
		if (text == null) return false;
		Matcher m = VARIABLE.matcher(text);
		while (m.find())
			if (ignoreCase ? m.group().equalsIgnoreCase(name) : m.group().equals(name))
				return true;
		return false;
	}

	/**
	 * The text with each stored variable replaced by its value.
	 */
	public static String expandVariables(Context context, String text) { return VarUtil.expand(context, text); }

	public static boolean isBluetoothAvailable(Context context)
	{
		BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		return bm != null && bm.getAdapter() != null;
	}

	/**
	 * The major Bluetooth device class options, index 0 being any class.
	 */
	public static String[] getOptionLabels(Resources res) { return ResourceUtil.getStringArray(res, R.array.bt_device_classes); }
}
