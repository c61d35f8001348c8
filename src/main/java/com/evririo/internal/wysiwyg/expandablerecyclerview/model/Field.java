/*
 * Leaf entry of the field list, holding a fixed type and name. NestedFieldView casts children to
 * it to draw the icon and label.
 */
package com.evririo.internal.wysiwyg.expandablerecyclerview.model;

import com.evririo.internal.wysiwyg.WysiwygFieldType;

public class Field implements FieldItem {

    private final WysiwygFieldType type;
    private final String name;

    public Field(WysiwygFieldType type, String name) {
        this.type = type;
        this.name = name;
    }

    public WysiwygFieldType getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
