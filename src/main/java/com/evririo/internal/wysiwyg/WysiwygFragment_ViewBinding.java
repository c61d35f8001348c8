/*
 * Finds the fragment's floating menu, its show button and a spacer by id in the given root view
 * and assigns them to the fragment's fields, and unbind sets those fields and the stored target
 * back to null. A missing view or one of another type makes the lookup throw, and a second unbind
 * throws IllegalStateException.
 */
package com.evririo.internal.wysiwyg;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.Space;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.valdalia.R;
import mobi.valdalia.redesign.widget.fab.GradientFloatingActionButton;
import mobi.valdalia.redesign.widget.fab.GradientFloatingActionMenu;

public class WysiwygFragment_ViewBinding<T extends WysiwygFragment> implements Unbinder {
  protected T target;

  @UiThread
  public WysiwygFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.floatingMenu = Utils.findRequiredViewAsType(source, R.id.rte_overflow, "field 'floatingMenu'", GradientFloatingActionMenu.class);
    target.showFab = Utils.findRequiredViewAsType(source, R.id.show_fab_menu, "field 'showFab'", GradientFloatingActionButton.class);
    target.space = Utils.findRequiredViewAsType(source, R.id.space, "field 'space'", Space.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // The target is nulled at the end of the first unbind, so this check is what rejects a
    // repeated call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.floatingMenu = null;
    target.showFab = null;
    target.space = null;

    this.target = null;
  }
}
