package com.fenvolia.taskerm.action;

import com.fenvolia.taskerm.helper.edit.TargetRef;

import net.ixletro.android.taskerm.ActionEdit;

/**
 * An action whose editing needs a helper: it makes the TargetRef that ActionEditHelper forwards
 * the editor's calls to.
 */
public interface ActionSpec {
    TargetRef<?> createHelper(ActionEdit activity);
}
