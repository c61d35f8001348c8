/*
 * Binds TutorialPagerFragment's text and content fields to views found by id in source; unbind
 * clears both fields and drops the stored target.
 */
package mobi.valdalia.tutorial;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.valdalia.R;

public class TutorialPagerFragment_ViewBinding<T extends TutorialPagerFragment> implements Unbinder {
  protected T target;

  @UiThread
  public TutorialPagerFragment_ViewBinding(T target, View source) {
    this.target = target;

    // Throws if the view is missing or is not of the expected type.
    target.text = Utils.findRequiredViewAsType(source, R.id.text, "field 'text'", TextView.class);
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.text = null;
    target.content = null;

    this.target = null;
  }
}
