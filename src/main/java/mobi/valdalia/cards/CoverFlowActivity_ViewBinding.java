/*
 * Binds the pager, title text and shadow frame of a CoverFlowActivity to the views with their ids,
 * failing if a required view is missing or of the wrong type; unbind clears those fields again.
 */
package mobi.valdalia.cards;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evririo.android.library.view.TypefaceTextView;

import mobi.valdalia.R;

public class CoverFlowActivity_ViewBinding<T extends CoverFlowActivity> implements Unbinder {
  protected T target;

  @UiThread
  public CoverFlowActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.pager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'pager'", ViewPager.class);
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.select_dialog_listview, "field 'titleTextView'", TypefaceTextView.class);
    target.shadowFrame = Utils.findRequiredViewAsType(source, R.id.shadow_frame, "field 'shadowFrame'", FrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Calling unbind a second time throws, since the target is cleared at the end of the first
    // call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.pager = null;
    target.titleTextView = null;
    target.shadowFrame = null;

    this.target = null;
  }
}
