/*
 * Connects the fragment's contactList and fastScroller fields to views in the given layout and
 * clears them on unbind; a missing view or one of the wrong type makes the lookup throw.
 */
package mobi.valdalia.contacts;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.valdalia.R;
import mobi.valdalia.cards.RecyclerViewFastScroller;

public class ImportedContactsListFragment_ViewBinding<T extends ImportedContactsListFragment> implements Unbinder {
  protected T target;

  @UiThread
  public ImportedContactsListFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.contactList = Utils.findRequiredViewAsType(source, R.id.contactList, "field 'contactList'", RecyclerView.class);
    target.fastScroller = Utils.findRequiredViewAsType(source, R.id.fastscroller, "field 'fastScroller'", RecyclerViewFastScroller.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Unbind works once: the target is cleared at the end, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.contactList = null;
    target.fastScroller = null;

    this.target = null;
  }
}
