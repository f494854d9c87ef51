package net.ixletro.android.taskerm;

/**
 * The keys args are stored under, and a table of arg definitions given in groups of values:
 * type, label resource, arg name (see ArgTypes), then further per-table values.
 */
public class ArgKeys
{
	public static String key(int index) { return "arg" + index; }

	private final int groupSize;
	private final Object[] data;

	public ArgKeys(int groupSize, Object... data)
	{
		this.groupSize = groupSize;
		this.data = data;
	}

	public int size() { return data.length / groupSize; }

	/**
	 * Value k (0 based) of the group of arg index.
	 */
	public Object get(int index, int k) { return data[index * groupSize + k]; }
	public int getInt(int index, int k) { return (Integer) get(index, k); }

	public int getType(int index) { return getInt(index, 0); }
	public int getLabelRes(int index) { return getInt(index, 1); }
	public String getKey(int index) { return (String) get(index, 2); }
}
