package net.ixletro.android.taskerm;

/**
 * The launcher activity (its real content comes with the start and licence issue).
 */
public class Main extends android.app.Activity {}
