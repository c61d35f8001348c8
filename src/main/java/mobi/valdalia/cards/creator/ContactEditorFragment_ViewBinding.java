/*
 * Binds the editor fragment's next and previous buttons, found by id under the source view. Their
 * clicks go to onNextClick and onPreviousClick through debouncing listeners. The two View fields
 * keep the clicked views, so unbind can remove the listeners as well as null the fragment's
 * fields.
 */
package mobi.valdalia.cards.creator;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import mobi.valdalia.R;
import mobi.valdalia.redesign.widget.fab.GradientFloatingActionButton;

public class ContactEditorFragment_ViewBinding<T extends ContactEditorFragment> implements Unbinder {
  protected T target;

  private View view2131820802;

  private View view2131820803;

  @UiThread
  public ContactEditorFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails if the id is missing, and castView checks the type, so a wrong layout
    // fails at binding rather than at the first click.
    view = Utils.findRequiredView(source, R.id.next, "field 'next' and method 'onNextClick'");
    target.next = Utils.castView(view, R.id.next, "field 'next'", GradientFloatingActionButton.class);
    view2131820802 = view;
    // DebouncingOnClickListener drops a click that follows another too quickly, so a fast double
    // tap does not call onNextClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNextClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.previous, "field 'previous' and method 'onPreviousClick'");
    target.previous = Utils.castView(view, R.id.previous, "field 'previous'", GradientFloatingActionButton.class);
    view2131820803 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPreviousClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.next = null;
    target.previous = null;

    // Listeners are removed from the saved views so the views stop referring to the fragment after
    // unbind.
    view2131820802.setOnClickListener(null);
    view2131820802 = null;
    view2131820803.setOnClickListener(null);
    view2131820803 = null;

    this.target = null;
  }
}
