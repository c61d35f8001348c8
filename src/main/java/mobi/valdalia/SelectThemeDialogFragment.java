/*
 * Shows a dialog listing two themes, each with a label and a sample image, and applies the one
 * tapped. prepareBuilder fills the items list, which the adapter and the click listener both read
 * by row position, so a row's index picks its theme. A pick stores the theme, logs it, finishes
 * the current activity and restarts the app from SplashscreenActivity in a new task, which reads
 * the stored theme again. Cancel only dismisses.
 */
package mobi.valdalia;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.app.BaseDialogFragment;
import com.evririo.android.library.bcb.flurry.FlurrySendEventHelper;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class SelectThemeDialogFragment extends BaseDialogFragment {

    /**
     * Filled in prepareBuilder before the adapter is built from it, so it is in place before any
     * row can be clicked.
     */
    private List<ThemeWrapper> items;

    public static SelectThemeDialogFragment newInstance() {
        SelectThemeDialogFragment instance = new SelectThemeDialogFragment();
        return instance;
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        FlurrySendEventHelper.sendSettingsSelectThemeView();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        prepareBuilder(builder);
        return builder.create();
    }

    protected void prepareBuilder(AlertDialog.Builder builder) {
        items = new ArrayList<>();
        // Order matters: index 0 is LIGHT and index 1 is DARK, and this index is what both the
        // click handler and the analytics event receive.
        items.add(new ThemeWrapper(getString(R.string.theme_blue), PropertiesManager.Theme.LIGHT, R.drawable.bcb_theme_light));
        items.add(new ThemeWrapper(getString(R.string.theme_brown), PropertiesManager.Theme.DARK, R.drawable.bcb_theme_dark));
        ThemesOptionsAdapter<ThemeWrapper> adapter = new ThemesOptionsAdapter<>(getActivity(), items);
        builder.setTitle(R.string.select_action);
        builder.setAdapter(adapter, new OnThemeOptionClickListener());
        builder.setNegativeButton(R.string.alert_button_cancel,new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityHelper.dismissDialog(dialog);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Only for a retained instance, the dismiss message is cleared before the base class
        // destroys the view, so tearing the view down does not send it.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    private static class ThemesOptionsAdapter<T extends ThemeWrapper> extends BaseAdapter<T> {

        public ThemesOptionsAdapter(Activity activity,
                                      List<T> items) {
            super(activity, items);
        }

        @Override
        public long getItemId(int position) {
            // Ids are simply row positions.
            return position;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent,
                                LayoutInflater inflater, Context context) {
            // Recycled rows are reused; every field below is set again on each call, so a reused
            // row shows no stale label or image.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.item_select_theme, null);
            T item = items.get(position);
            TextView text = (TextView) convertView.findViewById(R.id.text);
            text.setText(item.name);
            text.setTextColor(textColorDark);
            ImageView image = (ImageView) convertView.findViewById(R.id.image);
            image.setImageResource(item.sampleResId);
            // Odd rows (1, 3, ...) are gray and even rows are set to transparent on purpose,
            // because a reused row may still carry the gray.
            if (position % 2 != 0)
                convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.rColorItemGray));
            else
                convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.TRANSPARENT));

            return convertView;
        }

    }

    private final class OnThemeOptionClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the tapped row's position, the same index used into items.
            PropertiesManager.Theme selectedTheme = items.get(which).theme;
            PropertiesManager.setBcbTheme(getApplicationContext(), selectedTheme);
            FlurrySendEventHelper.sendSettingsSelectThemeClick(which);
            // Finishing and then starting the splash screen with CLEAR_TASK and NEW_TASK leaves no
            // older activity with the previous theme in the back stack.
            getActivity().finish();
            Intent intent = new Intent(getApplicationContext(), SplashscreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

    }

   /**
    * Label, theme value and drawable for one option; its final fields are read directly by the
    * adapter and the click listener.
    */
   public static class ThemeWrapper {
        protected final String name;
        protected final PropertiesManager.Theme theme;
       protected final int sampleResId;

        public ThemeWrapper(String name, PropertiesManager.Theme theme, int sampleResId) {
            this.name = name;
            this.theme = theme;
            this.sampleResId = sampleResId;
        }
    }

}
