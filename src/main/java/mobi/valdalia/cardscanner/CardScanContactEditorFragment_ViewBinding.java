/*
 * Connects the fragment's previous and next button fields to views in its inflated layout. Clicks
 * on next go to the fragment's onClick through a DebouncingOnClickListener, which drops repeated
 * clicks that arrive too quickly. The constructor expects the layout to contain both ids and fails
 * if either is missing. unbind clears the fields and the listener, and a second call throws
 * IllegalStateException.
 */
package mobi.valdalia.cardscanner;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import mobi.valdalia.R;
import mobi.valdalia.redesign.widget.fab.GradientFloatingActionButton;

public class CardScanContactEditorFragment_ViewBinding<T extends CardScanContactEditorFragment> implements Unbinder {
    protected T target;

    private View nextView;

    @UiThread
    public CardScanContactEditorFragment_ViewBinding(final T target, View source) {
        this.target = target;

        target.previous = Utils.findRequiredViewAsType(source, R.id.previous, "field 'previous'", GradientFloatingActionButton.class);
        View view = Utils.findRequiredView(source, R.id.next, "field 'next' and method 'onClick'");
        target.next = Utils.castView(view, R.id.next, "field 'next'", GradientFloatingActionButton.class);
        // The view is kept so unbind can remove its click listener.
        nextView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.previous = null;
        target.next = null;

        nextView.setOnClickListener(null);
        nextView = null;

        this.target = null;
    }
}
