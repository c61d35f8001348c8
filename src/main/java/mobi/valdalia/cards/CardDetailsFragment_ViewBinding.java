/*
 * Wires the two floating action menus of a card-details fragment to their views in the inflated
 * layout, and clears those fields again when the binding is released through unbind.
 */
package mobi.valdalia.cards;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.valdalia.R;
import mobi.valdalia.redesign.widget.fab.GradientFloatingActionMenu;

/**
 * Binds the layout views of {@link CardDetailsFragment}.
 */
public class CardDetailsFragment_ViewBinding<T extends CardDetailsFragment> implements Unbinder
{
	/**
	 * Held only while bound; unbind sets it to null, which marks the binding as already cleared.
	 */
	protected T target;
	
	@UiThread
	public CardDetailsFragment_ViewBinding(T target, View source)
	{
		this.target = target;
		
		// Each lookup throws at bind time if the id is absent from source or its view is not a
		// GradientFloatingActionMenu, so the fragment never sees a null menu while bound.
		target.floatingMenu = Utils.findRequiredViewAsType(source, R.id.floatingMenu, "field 'floatingMenu'", GradientFloatingActionMenu.class);
		target.ocrFloatingMenu = Utils.findRequiredViewAsType(source, R.id.ocrFloatingMenu, "field 'ocrFloatingMenu'", GradientFloatingActionMenu.class);
	}
	
	@CallSuper
	@Override public void unbind()
	{
		T target = this.target;
		// A second unbind call reaches this check and throws, so each binding can be released only
		// once.
		if (target == null)
			throw new IllegalStateException("Bindings already cleared.");
		
		target.floatingMenu = null;
		target.ocrFloatingMenu = null;
		
		this.target = null;
	}
}
