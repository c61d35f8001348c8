/*
 * Wires a CardsListFragment's cardList field to the RecyclerView with id cardList under the source
 * view, and clears that field again when unbind is called.
 */
package mobi.valdalia.cards;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.valdalia.R;

public class CardsListFragment_ViewBinding<T extends CardsListFragment> implements Unbinder {
  protected T target;

  @UiThread
  public CardsListFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.cardList = Utils.findRequiredViewAsType(source, R.id.cardList, "field 'cardList'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran, so a second call fails instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.cardList = null;

    this.target = null;
  }
}
