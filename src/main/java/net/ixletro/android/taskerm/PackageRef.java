package net.ixletro.android.taskerm;

/**
 * An app package that an action uses, with the label it was given there.
 */
public final class PackageRef {
    public final String packageName;
    public final String label;

    public PackageRef(String packageName, String label) {
        this.packageName = packageName;
        this.label = label;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PackageRef && ((PackageRef) o).packageName.equals(packageName);
    }

    @Override
    public int hashCode() {
        return packageName.hashCode();
    }
}
