/*
 * Receives the FieldItem chosen in the list's rows.
 */
package com.evririo.internal.wysiwyg.expandablerecyclerview;

import com.evririo.internal.wysiwyg.expandablerecyclerview.model.FieldItem;

public interface FieldCallback {

    void onFieldSelected(FieldItem fieldSelected);
}
