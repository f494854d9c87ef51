package net.ixletro.android.taskerm;

/**
 * Matching of the values states observe against the user's patterns (see PatternUtil), and the
 * operators of variable conditions.
 */
public class PatternMatch
{
	/**
	 * The comparisons of a condition: ~ and !~ test the left side against the pattern on the right,
	 * the others compare both sides as numbers and fail when either is not one. Stored by ordinal.
	 */
	public enum Operator
	{
		Matches("~"), NotMatches("!~"), Equals("="), NotEquals("!="), LessThan("<"), GreaterThan(">");

		private final String symbol;

		Operator(String symbol) { this.symbol = symbol; }

		public String getSymbol() { return symbol; }

		public boolean apply(String lhs, String rhs)
		{
			if (this == Matches) return matches(rhs, lhs);
			if (this == NotMatches) return !matches(rhs, lhs);
			double l, r;
			try {
				l = Double.parseDouble(lhs.trim());
				r = Double.parseDouble(rhs.trim());
			} catch (Exception e) {
				return false;
			}
			switch (this) {
				case Equals: return l == r;
				case NotEquals: return l != r;
				case LessThan: return l < r;
				default: return l > r;
			}
		}
	}

	/**
	 * A null value never matches.
	 */
	public static boolean matches(String pattern, String value) { return value != null && PatternUtil.matches(pattern, value); }

	/**
	 * An empty filter accepts any value.
	 */
	public static boolean matchesFilter(String filter, String value) { return filter == null || filter.length() == 0 || matches(filter, value); }

	/**
	 * The system reports an SSID in double quotes; they are not part of the name.
	 */
	public static boolean matchesSsid(String pattern, String ssid)
	{
		if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
			ssid = ssid.substring(1, ssid.length() - 1);
		return matches(pattern, ssid);
	}
}
