package net.ixletro.android.taskerm;

/**
 * What a condition is checked against beyond its variables: the task's current values.
 */
public class MatchContext {
}
