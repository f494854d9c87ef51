package net.ixletro.android.taskerm;

/**
 * A feature search: tells which texts match what the user looks for.
 */
public interface FeatureHost
{
	boolean matches(String text);
}
