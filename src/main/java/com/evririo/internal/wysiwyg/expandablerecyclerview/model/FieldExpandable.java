/*
 * Group entry that holds a name and a list of child FieldItems, which may themselves be groups.
 */
package com.evririo.internal.wysiwyg.expandablerecyclerview.model;

import com.evririo.internal.wysiwyg.WysiwygFieldType;

import java.util.List;

public class FieldExpandable implements FieldItem {

    private final String name;
    private final List<FieldItem> childrenFields;

    public FieldExpandable(String name, List<FieldItem> childrenFields) {
        this.name = name;
        this.childrenFields = childrenFields;
    }

    /**
     * Groups have no type of their own, so the fixed NONE is returned.
     */
    public WysiwygFieldType getType() {
        return WysiwygFieldType.NONE;
    }

    public String getName() {
        return name;
    }

    public List<FieldItem> getChildrenFields() {
        return childrenFields;
    }
}
