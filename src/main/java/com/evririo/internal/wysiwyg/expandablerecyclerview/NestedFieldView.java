/*
 * Row view for one Field: it inflates the icon layout into itself, then shows the field type's
 * image and the field's name.
 */
package com.evririo.internal.wysiwyg.expandablerecyclerview;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evririo.internal.wysiwyg.expandablerecyclerview.model.Field;
import com.evririo.internal.wysiwyg.expandablerecyclerview.model.FieldItem;

import mobi.valdalia.R;

public class NestedFieldView extends LinearLayout {

    private final Field field;
    private ImageView image;
    private TextView text;

    public NestedFieldView(Context context, FieldItem child) {
        super(context);
        // The cast means child must be a Field; passing a FieldExpandable throws
        // ClassCastException.
        field = (Field)child;

        inflate(context, R.layout.item_with_icon, this);

        image = (ImageView)findViewById(R.id.picture);
        text = (TextView)findViewById(R.id.fieldName);
        // fill needs both image and text already found, so it has to run after inflate and both
        // lookups.
        fill(field);
    }

    private void fill(Field child) {
        image.setImageResource(child.getType().getImageRes());
        text.setText(child.getName());
    }

    public Field getField() {
        return field;
    }
}
