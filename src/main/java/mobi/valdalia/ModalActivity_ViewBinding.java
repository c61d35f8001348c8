/*
 * Butter Knife binding for ModalActivity: fills its title, toolbar, close button and content stub
 * from the root view and sends taps on close to the activity's onClick. Fields are set in the
 * constructor and cleared by unbind, which may be called once.
 */
package mobi.valdalia;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.ViewStubCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ModalActivity_ViewBinding<T extends ModalActivity> implements Unbinder {
  protected T target;

  /**
   * The close view, remembered so unbind can remove its listener.
   */
  private View view2131820800;

  @UiThread
  public ModalActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.close, "field 'close' and method 'onClick'");
    target.close = Utils.castView(view, R.id.close, "field 'close'", ImageButton.class);
    view2131820800 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
    // The content field is bound to the view with id frame; field name and id differ.
    target.content = Utils.findRequiredViewAsType(source, R.id.frame, "field 'content'", ViewStubCompat.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Repeated unbind throws because the target reference is cleared below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.title = null;
    target.toolbar = null;
    target.close = null;
    target.content = null;

    // Detaching the listener drops its captured reference to the activity.
    view2131820800.setOnClickListener(null);
    view2131820800 = null;

    this.target = null;
  }
}
