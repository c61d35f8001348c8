/*
 * Binds the login fragment's root layout, login button and bottom bar by id. Clicks on the
 * tutorial_skip view go to the fragment's onClick through a debouncing listener. unbind undoes
 * both and throws on a second call, because target is already null.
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

public class LoginFragment_ViewBinding<T extends LoginFragment> implements Unbinder {
  protected T target;

  private View view2131820805;

  @UiThread
  public LoginFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", LinearLayout.class);
    target.loginButton = Utils.findRequiredViewAsType(source, R.id.login, "field 'loginButton'", Button.class);
    target.bottomBar = Utils.findRequiredView(source, R.id.tutorial_bottom_bar, "field 'bottomBar'");
    // The skip view has no fragment field; it is kept in view2131820805 only so unbind can detach
    // its listener.
    view = Utils.findRequiredView(source, R.id.tutorial_skip, "method 'onClick'");
    view2131820805 = view;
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
    target.loginButton = null;
    target.bottomBar = null;

    // Detaching the listener drops its reference to the fragment.
    view2131820805.setOnClickListener(null);
    view2131820805 = null;

    this.target = null;
  }
}
