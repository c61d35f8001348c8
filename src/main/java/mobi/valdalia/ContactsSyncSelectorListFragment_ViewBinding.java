/*
 * Butter Knife binding that fills ContactsSyncSelectorListFragment's fab, selectAll and
 * unselectAll fields from a root view and sends fab taps to the fragment's onClick. unbind undoes
 * all of this and may run only once.
 */
package mobi.valdalia;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evririo.android.library.view.TypefaceCheckBox;

import mobi.valdalia.redesign.widget.fab.GradientFloatingActionButton;

public class ContactsSyncSelectorListFragment_ViewBinding<T extends ContactsSyncSelectorListFragment> implements Unbinder {
  protected T target;

  /**
   * Kept so unbind can detach the click listener from the same fab view.
   */
  private View view2131820801;

  @UiThread
  public ContactsSyncSelectorListFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.fab, "field 'fab' and method 'onClick'");
    target.fab = Utils.castView(view, R.id.fab, "field 'fab'", GradientFloatingActionButton.class);
    view2131820801 = view;
    // Butter Knife's debouncing listener ignores a burst of taps after the first, so onClick runs
    // once per burst.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
    target.selectAll = Utils.findRequiredViewAsType(source, R.id.selectAll, "field 'selectAll'", TypefaceCheckBox.class);
    target.unselectAll = Utils.findRequiredViewAsType(source, R.id.unselectAll, "field 'unselectAll'", TypefaceCheckBox.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second call throws, since target is nulled at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.fab = null;
    target.selectAll = null;
    target.unselectAll = null;

    // Removing the listener drops the anonymous listener's reference to the fragment.
    view2131820801.setOnClickListener(null);
    view2131820801 = null;

    this.target = null;
  }
}
