package net.ixletro.android.taskerm;

/**
 * The condition an item may carry. Events carry none.
 */
public class Condition
{
}
