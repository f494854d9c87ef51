package com.fenvolia.taskerm.helper.edit;

import android.app.Activity;
import android.content.Context;

import com.fenvolia.taskerm.util.PermissionRequest;
import com.fenvolia.taskerm.util.PermissionResult;
import com.fenvolia.taskerm.util.VariableStore;

import net.ixletro.android.taskerm.BundleArg;
import net.ixletro.android.taskerm.TaskAction;

/**
 * The editing helper of one action, bound to its editor; ActionEditHelper forwards the editor's
 * calls to it. Every call does nothing by default, and the queries give ActionEditHelper's
 * no-helper answers.
 */
public abstract class TargetRef<T extends Activity> {
    private final T activity;

    protected TargetRef(T activity) {
        this.activity = activity;
    }

    public final T getActivity() {
        return this.activity;
    }

    /** args holds the index of the field whose button was pressed. */
    public void handleArgs(ActionArgs args, ActionEditHelper helper) {
    }

    public boolean shouldSkip(int index) {
        return false;
    }

    public boolean isArgEnabled(int index) {
        return false;
    }

    public boolean onToggle(int index, boolean checked) {
        return true;
    }

    public void onRunWithContext(Context context, int index, BundleArg bundleArg) {
    }

    public void onAction(TaskAction taskAction, Integer num) {
    }

    public void onStop() {
    }

    public void onPair(int first, int second) {
    }

    public Integer getCurrentIndex() {
        return null;
    }

    public String getLabelFor(int index) {
        return null;
    }

    /** True when the field at index has a button that this helper handles. */
    public boolean isEnabledFor(int index) {
        return false;
    }

    public boolean onPermissions(PermissionRequest permissions, PermissionResult result) {
        return false;
    }

    public VariableStore provideVariableStore() {
        return null;
    }

    public void onResumed() {
    }

    public void onPaused() {
    }
}
