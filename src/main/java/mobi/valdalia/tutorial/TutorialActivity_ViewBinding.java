/*
 * Connects TutorialActivity's annotated fields and its skip click handler to views found in the
 * given root, and undoes it all in unbind. The skip view is stored separately so its listener can
 * be removed later; unbind clears target, so a second call fails.
 */
package mobi.valdalia.tutorial;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import mobi.valdalia.R;

public class TutorialActivity_ViewBinding<T extends TutorialActivity> implements Unbinder {
  protected T target;

  /**
   * Kept only so unbind can detach the click listener.
   */
  private View view2131820752;

  @UiThread
  public TutorialActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing or the view has another type, naming the field in
    // the message.
    target.fragmentPager = Utils.findRequiredViewAsType(source, R.id.fragmentPager, "field 'fragmentPager'", ViewPager.class);
    target.parentView = Utils.findRequiredViewAsType(source, R.id.activity_main, "field 'parentView'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.skip_tutorial, "field 'skipTutorial' and method 'onClick'");
    target.skipTutorial = Utils.castView(view, R.id.skip_tutorial, "field 'skipTutorial'", LinearLayout.class);
    view2131820752 = view;
    // Butter Knife's debouncing listener drops clicks that arrive right after one already handled,
    // so a quick double tap starts the next screen once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
    target.background = Utils.findRequiredViewAsType(source, R.id.background, "field 'background'", ImageView.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scroll_view, "field 'scrollView'", HorizontalScrollView.class);
    target.iconParent = Utils.findRequiredViewAsType(source, R.id.iconParent, "field 'iconParent'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target is null only after an earlier unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.fragmentPager = null;
    target.parentView = null;
    target.skipTutorial = null;
    target.background = null;
    target.scrollView = null;
    target.iconParent = null;

    // Removing the listener drops its reference to the activity.
    view2131820752.setOnClickListener(null);
    view2131820752 = null;

    this.target = null;
  }
}
