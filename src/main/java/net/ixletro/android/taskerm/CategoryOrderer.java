package net.ixletro.android.taskerm;

import android.content.Context;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class CategoryOrderer
{
	/**
	 * Sorts the category codes by their names, ignoring case, then moves lastButOne and last (when
	 * listed) to the end in that order.
	 */
	public static void orderCategories(final Context context, int lastButOne, int last, List<Integer> codes, final Map<Integer, Integer> nameRes)
	{
		Collections.sort(codes, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b)
			{
				return context.getString(nameRes.get(a)).compareToIgnoreCase(context.getString(nameRes.get(b)));
			}
		});
		for (int code : new int[] { lastButOne, last })
			if (codes.remove((Integer) code)) codes.add(code);
	}
}
