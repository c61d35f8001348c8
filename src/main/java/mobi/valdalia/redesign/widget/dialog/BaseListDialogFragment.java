/*
 * Abstract base for list dialogs that gives subclasses a selection callback receiving the chosen
 * index and a shared items key.
 */
package mobi.valdalia.redesign.widget.dialog;

import com.evririo.android.library.app.BaseDialogFragment;

abstract public class BaseListDialogFragment extends BaseDialogFragment {
    public interface ListItemCallback {
        void onItemSelected(int selection);
    }

    protected static final String ITEMS = "d_items";
}
