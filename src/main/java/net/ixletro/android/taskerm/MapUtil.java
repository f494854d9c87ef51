package net.ixletro.android.taskerm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapUtil
{
	/**
	 * Adds value to key's list, making the list when key has none; a value already listed is not
	 * added again.
	 */
	public static <K, V> void addToList(Map<K, List<V>> map, K key, V value)
	{
		List<V> list = map.get(key);
		if (list == null) map.put(key, list = new ArrayList<V>());
		if (!list.contains(value)) list.add(value);
	}
}
