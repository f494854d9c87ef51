/*
 * Holds one list item and moves it to and from a ParamReader tagged Item, version 1. The
 * constructor reads label, icon, act and sel, and pack writes them back. pack leaves out an empty
 * icon, a missing action and an unselected flag. The collect and rename methods work on the icon
 * args first and then on the action, skipping the action when there is none.
 */
package net.ixletro.android.taskerm;

import android.content.pm.PackageManager;

import java.util.Set;

/**
 * One item of an action's list: a label, an icon, the action it runs and whether it is selected.
 */
public class SubAction {
    private String label = "";
    private ActionArgs icon = new ActionArgs();
    private TaskAction action = null;
    private boolean selected = false;

    public SubAction() { }

    public SubAction(ParamReader params) {
        // Absent keys keep the defaults: an empty label, no action.
        if (params.hasKey("label"))
            label = params.getString("label");
        icon = new ActionArgs(params.readArg("icon"));
        if (params.hasKey("act"))
            action = new TaskAction(params.readArg("act"));
        // A missing "sel" reads as not selected.
        selected = params.getBooleanOr("sel", false);
    }

    public ParamReader pack(int flags) {
        ParamReader params = new ParamReader("Item", 1);
        // The label is written even when empty, unlike the other fields.
        params.putString("label", label);
        if (!icon.isEmpty())
            params.putParams("icon", icon.serialize(flags));
        if (action != null)
            params.putParams("act", action.serialize(flags));
        if (selected)
            params.putBoolean("sel", true);
        return params;
    }

    public String getLabel() { return label; }
    /**
     * A null label is stored as "".
     */
    public void setLabel(String label) { this.label = label == null ? "" : label; }

    public ActionArgs getIcon() { return icon; }
    public void setIcon(ActionArgs icon) { this.icon = icon; }

    public boolean hasAction() { return action != null; }
    public TaskAction getAction() { return action; }
    public void setAction(TaskAction action) { this.action = action; }

    public boolean isSelected() { return selected; }
    public void select() { selected = true; }
    public void deselect() { selected = false; }

    public void renameScene(String oldName, String newName) {
        if (action != null)
            action.renameScene(oldName, newName);
    }

    public void collectPackages(PackageManager pm, Set<PackageRef> refs) {
        icon.collectPackages(pm, refs, -1, -1, null);
        if (action != null)
            action.collectPackages(pm, refs);
    }

    public boolean needsAttention() {
        // With no action, nothing needs attention.
        return action != null && action.needsAttention(null);
    }

    public void collectResources(PackageManager pm, ResourceSet resources) {
        // Each call gets a fresh default ResourceOptions, with icons on, and passes the label
        // along.
        icon.collectResources(pm, resources, -1, -1, null, label, new ResourceOptions());
        if (action != null)
            action.collectResources(pm, resources, label, new ResourceOptions());
    }

    /**
     * The label counts only with labels set.
     */
    public void collectVariables(boolean labels, Set<String> vars, boolean classic, boolean deprecated) {
        // The label is scanned only when labels is true. The flag is also passed on to the action.
        if (labels)
            TextUtil.scanText(label, vars);
        if (action != null)
            action.collectVariables(labels, vars, classic, deprecated, false);
    }
}
