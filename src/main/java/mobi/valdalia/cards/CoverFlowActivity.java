/*
 * Shows a full-screen pager of card covers for a list of contacts passed in the starting intent,
 * with a rotate-down page transition. The label above the pager follows the selected page. A
 * rotation detector stays active while the activity is resumed, and an orientation value of 1
 * closes the screen.
 */
package mobi.valdalia.cards;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evririo.android.library.view.TypefaceTextView;
import com.eftimoff.viewpagertransformers.RotateDownTransformer;

import java.util.ArrayList;

import mobi.valdalia.R;
import mobi.valdalia.RotationDetector;
import mobi.valdalia.cards.cover.CoverAdapter;
import mobi.valdalia.model.ContactWrapper;

public class CoverFlowActivity extends AppCompatActivity implements RotationDetector.RotationDetectedListener {
    private static final String KEY_LIST = "key_list";
    private CoverAdapter adapter;
    private RotationDetector detector;
    @BindView(R.id.pager) ViewPager pager;
    @BindView(R.id.select_dialog_listview) TypefaceTextView titleTextView;
    @BindView(R.id.shadow_frame) FrameLayout shadowFrame;

    /**
     * The list travels as a serializable extra, which is why an ArrayList is required; onCreate
     * reads it back under the same key.
     */
    public static Intent prepareIntent(Context context, ArrayList<ContactWrapper> items) {
        Intent intent = new Intent(context, CoverFlowActivity.class);
        intent.putExtra(KEY_LIST, items);
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cover_flow);
        ButterKnife.bind(this);

        // The detector is enabled here and again on every resume, and disabled on pause.
        detector = new RotationDetector(this, this);
        detector.enable();

        // Needs at least one item, because the first is labeled before any page is selected.
        final ArrayList<ContactWrapper> items = (ArrayList<ContactWrapper>) getIntent().getSerializableExtra(KEY_LIST);

        setTextLabel(items.get(0), titleTextView);
        adapter = new CoverAdapter(getSupportFragmentManager(), items);
        pager.setPageTransformer(true, new RotateDownTransformer());
        // Keeps every page alive off screen so that the transformer always has neighbouring views;
        // memory use grows with the size of the list.
        pager.setOffscreenPageLimit(adapter.getCount());
        pager.setAdapter(adapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                ContactWrapper contact = items.get(position);
                setTextLabel(contact, titleTextView);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Builds the label as surname then name, prefixed with the company and a comma when both
     * exist: name B, surname A and company C give "C, A B". The shadow frame is hidden when no
     * name part is set, or when both parts are empty strings, which gives a single space.
     */
    public void setTextLabel(ContactWrapper item, TextView text) {
        String userName = item.getUserName(); // first
        String userSurname = item.getUserSurname(); // second
        String companyName = item.getCompanyName();
        String userNameAndSurname = "";

        if (userName != null && userSurname != null) {
            userNameAndSurname = userSurname + " " + userName;

        } else if (userName != null){
            userNameAndSurname = userName;

        } else if (userSurname != null) {
            userNameAndSurname = userSurname;
        }

        if (userNameAndSurname.length() > 0 && (companyName != null && companyName.length() > 0)) {
            text.setText(companyName + ", " + userNameAndSurname);
        } else {
            text.setText(userNameAndSurname);
        }
        shadowFrame.setVisibility(userNameAndSurname.equals("") || userNameAndSurname.equals(" ") ? View.GONE : View.VISIBLE);

    }

    @Override
    protected void onResume() {
        super.onResume();
        detector.enable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        detector.disable();
    }

    @Override
    public void onRotationDetected(int orientation, int sensor) {
        // Only orientation value 1 finishes the activity; every other value is ignored.
        switch (orientation) {
            case 1:
                finish();
        }
    }
}
