/*
 * Pairs a key with a string value; the int constructor stores the value's decimal text.
 */
package net.ixletro.android.taskerm;

public class StringPair
{
	String key, value;
	
	public StringPair(String key, int value)
	{
		this.key = key;
		this.value = String.valueOf(value);
	}
	
	public StringPair(String key, String value)
	{
		this.key = key;
		this.value = value;
	}
}
