/*
 * Wires the four views that PagerActivity reads as fields, after the parent binding has done its
 * own. The constructor looks each view up by id in the given root view and casts it, failing if
 * one is missing or of another type. unbind calls the parent first and then clears the four
 * fields, so the activity no longer holds the views.
 */
package mobi.valdalia;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.internal.Utils;

import com.evririo.android.library.view.TypeFaceTabLayout;
import com.evririo.android.library.widget.BetterViewPager;
import com.evririo.android.library.widget.CardsSyncProgressBar;

public class PagerActivity_ViewBinding<T extends PagerActivity> extends NavigationActivity_ViewBinding<T> {
  @UiThread
  public PagerActivity_ViewBinding(T target, View source) {
    super(target, source);

    target.empty = Utils.findRequiredViewAsType(source, R.id.empty, "field 'empty'", LinearLayout.class);
    target.indicator = Utils.findRequiredViewAsType(source, R.id.indicator, "field 'indicator'", TypeFaceTabLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", CardsSyncProgressBar.class);
    target.pager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'pager'", BetterViewPager.class);
  }

  @Override
  public void unbind() {
    // The target is read before super.unbind so the fields can still be cleared afterwards.
    T target = this.target;

    super.unbind();

    target.empty = null;
    target.indicator = null;
    target.progressBar = null;
    target.pager = null;
  }
}
