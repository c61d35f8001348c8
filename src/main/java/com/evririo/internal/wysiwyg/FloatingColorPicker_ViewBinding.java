/*
 * Binds FloatingColorPicker's annotated fields to views in the ButterKnife pattern. The
 * constructor finds each view under the source view and assigns it directly to the target's
 * fields, which therefore cannot be private. unbind nulls those fields and the stored target, and
 * the null target then marks the binding as cleared.
 */
package com.evririo.internal.wysiwyg;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.valdalia.R;

public class FloatingColorPicker_ViewBinding<T extends FloatingColorPicker> implements Unbinder {
  protected T target;

  @UiThread
  public FloatingColorPicker_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or the view has another type; the quoted
    // field name appears in that error message.
    target.rteColorPickerView = Utils.findRequiredViewAsType(source, R.id.rte_color_picker_view, "field 'rteColorPickerView'", ColorPickerView.class);
    target.definedColor1 = Utils.findRequiredViewAsType(source, R.id.defined_color1, "field 'definedColor1'", ImageView.class);
    target.definedColor2 = Utils.findRequiredViewAsType(source, R.id.defined_color2, "field 'definedColor2'", ImageView.class);
    target.definedColor3 = Utils.findRequiredViewAsType(source, R.id.defined_color3, "field 'definedColor3'", ImageView.class);
    target.definedColor4 = Utils.findRequiredViewAsType(source, R.id.defined_color4, "field 'definedColor4'", ImageView.class);
    target.definedColor5 = Utils.findRequiredViewAsType(source, R.id.defined_color5, "field 'definedColor5'", ImageView.class);
    target.definedColors = Utils.findRequiredViewAsType(source, R.id.definedColors, "field 'definedColors'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind call fails immediately rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.rteColorPickerView = null;
    target.definedColor1 = null;
    target.definedColor2 = null;
    target.definedColor3 = null;
    target.definedColor4 = null;
    target.definedColor5 = null;
    target.definedColors = null;

    // Clearing the target is what the check above detects on a repeat call.
    this.target = null;
  }
}
