/*
 * Shows a list of fonts in an alert dialog, each row drawn in its own typeface, and reports the
 * tapped font to the host. The font list travels through the fragment arguments as a serialized
 * ArrayList, so newInstance must be used to create the fragment. onAttach picks the host callback
 * before the dialog exists, and onCreateDialog wires list clicks to that callback and dismisses
 * the dialog after each pick. CustomFont reloads its typeface from assets after deserialization
 * because the loaded Typeface is not serialized.
 */
package com.evririo.android.library.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.widget.BaseAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import mobi.valdalia.R;

public class FontSelectorListDialogFragment extends DialogFragment {

    /**
     * Bundle key under which newInstance stores the font list and onCreateDialog reads it back.
     */
    private static final String FONTS = "fonts";

    /**
     * Set in onAttach to the activity or parent fragment; the click handler calls it without a
     * null check.
     */
    private FontSelectorCallback callback;

    public static FontSelectorListDialogFragment newInstance(final ArrayList<CustomFont> fonts) {
        Bundle args = new Bundle();
        // An ArrayList is stored because Bundle needs a Serializable; each CustomFont keeps only
        // its name and asset path across serialization.
        args.putSerializable(FONTS, fonts);
        FontSelectorListDialogFragment f = new FontSelectorListDialogFragment();
        f.setArguments(args);
        return f;
    }

    public interface FontSelectorCallback {
        void onFontSelected(Typeface typeface, final String fontName, final String fontAssetsPath, int which);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public AlertDialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.layout_wysiwyg_font_dialog, null);
        builder.setView(view);

        @SuppressWarnings("unchecked")
        final ArrayList<CustomFont> fonts = (ArrayList<CustomFont>) getArguments().getSerializable(FONTS);
        FontSelectorAdapter adapter = new FontSelectorAdapter(getActivity(), fonts);

        // The dialog is shown before the ListView is looked up, so the inflated custom view is
        // attached and findViewById can reach it; if the layout has no R.id.listView, no adapter
        // or click handling is set.
        final AlertDialog dialog = builder.show();
        ListView listView = (ListView) dialog.findViewById(R.id.listView);
        if (listView != null) {
            listView.setDivider(getResources().getDrawable(R.drawable.dialog_divider_horizontal_holo_light));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes the same list the adapter draws, so the clicked row and the
                    // reported font match.
                    CustomFont font = fonts.get(position);
                    callback.onFontSelected(font.getTypeface(parent.getContext()), font.name, font.assetsName, position);
                    dialog.dismiss();
                }
            });
            listView.setAdapter(adapter);
        }
        return dialog;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The hosting activity wins over a parent fragment when both implement the callback; with
        // neither, attaching fails at once rather than at the first click.
        if (activity instanceof FontSelectorCallback) {
            callback = (FontSelectorCallback) activity;
        } else if (getParentFragment() instanceof FontSelectorCallback) {
            callback = (FontSelectorCallback) getParentFragment();
        } else {
            throw new IllegalStateException(activity.getClass().getSimpleName()
                    + " must implement " + FontSelectorCallback.class.getSimpleName());
        }
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment, clearing the dismiss message keeps the dialog's teardown during
        // a configuration change from dismissing this fragment.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    private static class FontSelectorAdapter extends BaseAdapter<CustomFont> {

        public FontSelectorAdapter(Activity activity, List<CustomFont> items) {
            super(activity, items);
        }

        /**
         * Every row reports id 0, so ids cannot tell rows apart.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, Context context) {
            // Recycled rows are reused; simple_list_item_1 is a single TextView, which makes the
            // cast below valid.
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
            }
            TextView text = (TextView) convertView;
            CustomFont item = items.get(position);
            text.setTypeface(item.getTypeface(context));
            text.setText(item.name);
            // textColorDark comes from the theme attribute read in BaseAdapter's constructor.
            text.setTextColor(textColorDark);
            return convertView;
        }
    }

    public static class CustomFont implements Serializable {
        private static final long serialVersionUID = 4761533155303418696L;
        /**
         * Transient, so it is null after the font list is deserialized, and getTypeface rebuilds
         * it from assetsName.
         */
        private transient Typeface typeface;
        private final String name;
        private final String assetsName;

        public CustomFont(Typeface typeface, String name, String assetsName) {
            this.typeface = typeface;
            this.name = name;
            this.assetsName = assetsName;
        }

        /**
         * Loads lazily and keeps the result: returns the stored typeface if present, otherwise
         * creates it from assetsName, or returns null when both are null.
         */
        private Typeface getTypeface(Context context) {
            if (typeface == null && assetsName != null) {
                typeface = Typeface.createFromAsset(context.getAssets(), assetsName);
            }
            return typeface;
        }
    }
}
