package net.ixletro.android.taskerm;

import android.content.pm.PackageManager;

import java.util.Set;

/**
 * An icon arg: a value (an icon name or an image file) and, for an icon from another app, that
 * app's package as its name.
 */
public class ActionArgs extends Argument {
    private String name = null;
    private String value = null;

    public ActionArgs() { }

    public ActionArgs(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public ActionArgs(ParamReader state) {
        this(state == null ? null : state.getString("nme"), state == null ? null : state.getString("val"));
    }

    public String getName() { return name; }
    public String getValue() { return value; }

    /**
     * Without keepName the package is dropped, for an icon of this app or a file.
     */
    public void setValue(String value, boolean keepName) {
        this.value = value;
        if (!keepName)
            name = null;
    }

    public boolean isEmpty() { return value == null || value.length() == 0; }

    /**
     * A built-in icon under its old name.
     */
    public boolean needsMapping() { return name == null && ArgMapping.isOld(value); }

    public String getDisplay() { return isEmpty() ? "" : value; }

    @Override
    public void collectPackages(PackageManager pm, Set<PackageRef> refs, int code, int index, String sceneName) {
        if (name != null)
            refs.add(new PackageRef(name, null));
    }

    @Override
    public void collectResources(PackageManager pm, ResourceSet resources, int code, int index, String sceneName, String source, ResourceOptions options) {
        if (options.icons && !isEmpty())
            resources.add(value, source);
    }

    @Override
    public ParamReader serialize(int version) {
        ParamReader state = new ParamReader("Img", 1);
        if (name != null)
            state.putString("nme", name);
        if (value != null)
            state.putString("val", value);
        return state;
    }
}
