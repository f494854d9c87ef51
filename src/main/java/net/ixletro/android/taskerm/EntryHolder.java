/*
 * Holds a kind plus an optional task action and owner reference; label, and anything not passed
 * in, starts null.
 */
package net.ixletro.android.taskerm;

public class EntryHolder
{
	String label;
	TaskAction target;
	OwnerRef owner;
	int kind;
	
	public EntryHolder(int kind)
	{
		this.kind = kind;
		label  = null;
		target = null;
		owner  = null;
	}
	
	public EntryHolder(int kind, TaskAction action, OwnerRef owner)
	{
		this.kind = kind;
		label  = null;
		target = action;
		this.owner  = owner;
	}
}
