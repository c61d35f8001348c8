/*
 * Attaches CardScannerFragment's onClick to the close_camera view through a debouncing listener,
 * and unbind detaches it again. The view is kept in a field so that unbind can remove the
 * listener.
 */
package mobi.valdalia.cardscanner;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import mobi.valdalia.R;

public class CardScannerFragment_ViewBinding<T extends CardScannerFragment> implements Unbinder {
  protected T target;

  private View view2131820786;

  @UiThread
  public CardScannerFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.close_camera, "method 'onClick'");
    view2131820786 = view;
    // The debouncing listener drops clicks that arrive in quick succession, so onClick does not
    // run repeatedly on one tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the first one cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    view2131820786.setOnClickListener(null);
    view2131820786 = null;

    this.target = null;
  }
}
