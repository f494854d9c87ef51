package com.fenvolia.taskerm.helper;

import com.fenvolia.taskerm.util.HelperEvent;
import com.fenvolia.taskerm.util.HelperRequest;
import com.fenvolia.taskerm.util.HelperResponse;
import com.fenvolia.taskerm.util.HelperResult;

/**
 * An activity that an EditHelper works for; it hears what the helper reports.
 */
public interface EditHelperHost {
    default void onHelperEvent(HelperEvent event, HelperResult result) {
    }

    default void onHelperResult(HelperRequest closedDialog, HelperResponse response) {
    }
}
