package net.ixletro.android.taskerm;

/**
 * Which resources collectResources gathers.
 */
public final class ResourceOptions {
    public boolean icons = true;
}
