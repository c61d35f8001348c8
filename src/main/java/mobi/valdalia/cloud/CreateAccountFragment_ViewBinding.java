/*
 * Binds the account creation fragment's root layout, bottom bar and create account button by id.
 * Clicks on the create_without_payment view go to the fragment's onClick through a debouncing
 * listener. unbind nulls the three fields, removes that listener from the saved view, and may run
 * only once.
 */
package mobi.valdalia.cloud;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import mobi.valdalia.R;

public class CreateAccountFragment_ViewBinding<T extends CreateAccountFragment> implements Unbinder {
  protected T target;

  private View view2131820804;

  @UiThread
  public CreateAccountFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", LinearLayout.class);
    // The bottom bar is bound as a plain View, so a view of any type with that id fits.
    target.bottomBar = Utils.findRequiredView(source, R.id.tutorial_bottom_bar, "field 'bottomBar'");
    target.createAccountButton = Utils.findRequiredViewAsType(source, R.id.create_account, "field 'createAccountButton'", Button.class);
    // Only the listener matters here; this view is kept just so unbind can detach it, and no
    // fragment field holds it.
    view = Utils.findRequiredView(source, R.id.create_without_payment, "method 'onClick'");
    view2131820804 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.root = null;
    target.bottomBar = null;
    target.createAccountButton = null;

    view2131820804.setOnClickListener(null);
    view2131820804 = null;

    this.target = null;
  }
}
