package net.ixletro.android.taskerm;

/**
 * What a project needs of the app made from it beyond its tasks' permissions.
 */
public class Requirements
{
	/**
	 * Scene element kinds, stored by name in a scene's "els" list: a map needs a map key; a map or
	 * a web view offers one.
	 */
	public enum Kind { MAP, WEB }
}
