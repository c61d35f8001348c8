/*
 * Connects the fragment's list and next button from the inflated layout to its fields, and sends
 * debounced clicks on the button to onNextClick. unbind later clears those fields and the click
 * listener.
 */
package mobi.valdalia.cards.creator;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import mobi.valdalia.R;
import mobi.valdalia.redesign.widget.fab.GradientFloatingActionButton;

public class BackgroundSelectorListFragment_ViewBinding<T extends BackgroundSelectorListFragment> implements Unbinder {
  protected T target;

  private View nextView;

  @UiThread
  public BackgroundSelectorListFragment_ViewBinding(final T target, View source) {
    this.target = target;

    target.backgroundList = Utils.findRequiredViewAsType(source, R.id.cardList, "field 'backgroundList'", RecyclerView.class);
    // This throws if the layout lacks R.id.next, and the message names both the field and the
    // click method that need it.
    View view = Utils.findRequiredView(source, R.id.next, "field 'fabNext' and method 'onNextClick'");
    target.fabNext = Utils.castView(view, R.id.next, "field 'fabNext'", GradientFloatingActionButton.class);
    nextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNextClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind is an error. The target is nulled last, which marks the bindings as cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.backgroundList = null;
    target.fabNext = null;

    nextView.setOnClickListener(null);
    nextView = null;

    this.target = null;
  }
}
