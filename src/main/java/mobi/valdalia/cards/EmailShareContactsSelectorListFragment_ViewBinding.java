/*
 * Binds the two header checkboxes of EmailShareContactsSelectorListFragment. The constructor finds
 * them in the inflated view and fails if either one is missing or has the wrong type. unbind sets
 * both fields and the target to null, and a second call throws IllegalStateException.
 */
package mobi.valdalia.cards;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evririo.android.library.view.TypefaceCheckBox;

import mobi.valdalia.R;

public class EmailShareContactsSelectorListFragment_ViewBinding<T extends EmailShareContactsSelectorListFragment> implements Unbinder {
  protected T target;

  @UiThread
  public EmailShareContactsSelectorListFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.selectAll = Utils.findRequiredViewAsType(source, R.id.selectAll, "field 'selectAll'", TypefaceCheckBox.class);
    target.unselectAll = Utils.findRequiredViewAsType(source, R.id.unselectAll, "field 'unselectAll'", TypefaceCheckBox.class);
  }

  @Override
  @CallSuper public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.selectAll = null;
    target.unselectAll = null;

    this.target = null;
  }
}
