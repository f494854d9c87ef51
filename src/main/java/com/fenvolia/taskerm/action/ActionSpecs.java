/*
 * Maps action codes to factories that build each action's editing helper; the only entry pairs
 * code 41 with SimCardHelper, whose constructor serves as the ActionSpec. ActionEditHelper
 * forwards field-button presses to the helper built here, and this helper asks for a SIM choice
 * only for field 3.
 */
package com.fenvolia.taskerm.action;

import com.fenvolia.taskerm.helper.edit.ActionArgs;
import com.fenvolia.taskerm.helper.edit.ActionEditHelper;
import com.fenvolia.taskerm.helper.edit.TargetRef;

import java.util.Collections;
import java.util.Map;

import net.ixletro.android.taskerm.ActionEdit;

/**
 * The actions whose editing needs a helper, by action code.
 */
public final class ActionSpecs {
    private static final int CODE_SEND_SMS = 41;

    /**
     * singletonMap is immutable, so callers of getAll cannot add entries, and a code missing from
     * it has no helper.
     */
    private static final Map<Integer, ActionSpec> ALL = Collections.singletonMap(CODE_SEND_SMS, SimCardHelper::new);

    public static Map<Integer, ActionSpec> getAll() {
        return ALL;
    }

    /**
     * Send SMS: the button of field 3 picks the SIM card to send from.
     */
    private static final class SimCardHelper extends TargetRef<ActionEdit> {
        private static final int FIELD_SIM = 3;

        SimCardHelper(ActionEdit activity) {
            super(activity);
        }

        @Override
        public void handleArgs(ActionArgs args, ActionEditHelper helper) {
            // Presses on any other field are ignored; isEnabledFor checks the same constant, so
            // the button it enables is the one handled here.
            if (args.getRequestCode() == FIELD_SIM)
                helper.requestSimCard(getActivity().getArgEdits());
        }

        @Override
        public boolean isEnabledFor(int index) {
            return index == FIELD_SIM;
        }
    }
}
