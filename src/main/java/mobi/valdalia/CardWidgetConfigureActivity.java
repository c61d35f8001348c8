/*
 * Lets the user pick one of their own cards for a home-screen card widget. onCreate marks the
 * result canceled, reads the widget id from the launching intent and lists the cards; a tap stores
 * the chosen contact for that widget id, draws the widget and returns the id with RESULT_OK.
 */
package mobi.valdalia;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evririo.android.library.app.BaseFragmentActivity;
import com.evririo.android.library.content.PropertiesManager;

import mobi.valdalia.cards.CardListRecyclerAdapter;
import mobi.valdalia.cards.OnCardClick;

/** The card widget's configure screen: the tapped own card becomes the widget's card. */
public class CardWidgetConfigureActivity extends BaseFragmentActivity implements OnCardClick {

    private int appWidgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that leaving before any tap reports cancellation, which makes the widget
        // host drop the new widget.
        setResult(RESULT_CANCELED);
        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        setContentView(list);
        try {
            list.setAdapter(new CardListRecyclerAdapter(this, BcbDAO.getInstance(this).getContacts(true, null, null), Glide.with(this), this));
        } catch (SQLiteCheckedException e) {
            // If the contact query fails, the list stays without an adapter and an error dialog is
            // shown instead.
            BcbDAO.showSQLiteErrorDialog(this);
        }
    }

    @Override
    protected void displayFragment() {
    }

    @Override
    public void onCardClick(int position, int contactId) {
        PropertiesManager.setContactIdForCardWidget(this, contactId, appWidgetId);
        // The widget is drawn here because the host does not trigger an update after its configure
        // screen finishes.
        CardWidgetProvider.updateCardWidget(this, AppWidgetManager.getInstance(this), appWidgetId, contactId);
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        finish();
    }

    @Override
    public void onCardLongClick(int position, int contactId) {
    }
}
