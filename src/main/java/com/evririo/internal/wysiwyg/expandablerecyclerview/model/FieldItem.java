/*
 * Common type for list entries, both single fields and groups.
 */
package com.evririo.internal.wysiwyg.expandablerecyclerview.model;

import com.evririo.internal.wysiwyg.WysiwygFieldType;

public interface FieldItem {

    WysiwygFieldType getType();

    String getName();
}
