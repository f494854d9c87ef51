/*
 * Contract for objects that can report a display label through getLabel.
 */
package com.fenvolia.taskerm.helper.edit;

public interface Labeled {

    String getLabel();
}
