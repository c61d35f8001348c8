package mobi.valdalia;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.bcb.flurry.params.CardDetailsSource;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.log.Logger;

import java.io.File;

import mobi.valdalia.cards.CardDetailsActivity;
import mobi.valdalia.model.ContactWrapper;

/**
 * Draws home-screen widgets that each show one contact's card image. onUpdate and
 * updateAllCardWidgets both read the contact id stored in PropertiesManager for each widget and
 * pass it to updateCardWidget. For a missing or deleted contact, updateCardWidget shows an empty
 * layout. Otherwise it decodes the card file at a growing sample size until the bitmap fits a
 * budget based on screen size. Tapping the image opens CardDetailsActivity.
 */
public class CardWidgetProvider extends AppWidgetProvider {
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		for (int id : appWidgetIds){
			long contactId = PropertiesManager.getContactIdForCardWidget(context, id);
			updateCardWidget(context, appWidgetManager, id, contactId);
		}
	}
	
	public static void updateCardWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId, long contactId) {
		
		ContactWrapper contact = null;
		try {
			// A failed lookup is printed and leaves contact null, which leads to the empty layout.
			contact = BcbDAO.getInstance(context).getContactById(contactId);
		} catch (SQLiteCheckedException e) {
			e.printStackTrace();
		}
		
		if (contact == null || contact.isDeletedSafe()) {

			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_empty);
			updateViews.setViewVisibility(R.id.empty, View.VISIBLE);
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);

		} else {
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_card);

			// Create an Intent to launch the card details
			Intent intent = CardDetailsActivity.prepareIntent(context, contact, true, CardDetailsSource.Value.CARD_FROM_WIDGET);
			// Using the widget id as the request code gives each widget its own PendingIntent.
			// Otherwise matching intents would share one, and with flags 0 the first contact's
			// extras would be reused.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, 0);

			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

			Display display = windowManager.getDefaultDisplay();
			int screenWidth = display.getWidth();
			int screenHeight = display.getHeight();
			// The budget is 1.5 screens of 4-byte pixels. For example, 1080×1920 gives
			// 1080*1920*4*1.5 = 12,441,600 bytes.
			int availableMemory = (int) (screenWidth * screenHeight * 4 * 1.5);

			// Starting at MAX_VALUE forces at least one decode.
			int bitmapSize = Integer.MAX_VALUE;
			Bitmap bitmap = null;
			int sampleSize = 0;
			// Decode with a growing sample size until the bitmap fits in the memory budget
			while (availableMemory < bitmapSize){
				bitmap = getCardBitmap(contact, sampleSize, context);
				if (bitmap != null) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						// From KitKat on, the allocation size is used, which can exceed
						// getByteCount when memory is reused.
						bitmapSize = bitmap.getAllocationByteCount();
					} else {
						bitmapSize = bitmap.getByteCount();
					}
				} else {
					break;
				}
				Logger.i("availableMemory = " + availableMemory + " bitmapSize = " + bitmapSize);
				sampleSize+=2;
			}

			// Tell the AppWidgetManager to perform an update on the current app widget
			if (bitmap != null) {
				updateViews.setImageViewBitmap(R.id.image, bitmap);
				updateViews.setOnClickPendingIntent(R.id.image, pendingIntent);
				appWidgetManager.updateAppWidget(appWidgetId, updateViews);
			}
		}
	}

	private static Bitmap getCardBitmap(ContactWrapper contact, int sampleSize, Context context) {
		String businessCardsPath = BcbApplication.getNewBusinessCardsDirectory(context);
		// Same lookup as in CallReceiver: the card file in the business-cards directory first,
		// then "bitmap" in the contact's directory.
		File bitmapFile = new File(businessCardsPath, contact.getCardBitmapUrl());
		if (!bitmapFile.exists()) {
			bitmapFile = new File(businessCardsPath + "/" + contact.getDirectoryUrl()
					, "bitmap");
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		options.inPurgeable = true;
		options.inInputShareable = true;
		Logger.i("card bitmap sample size = " + options.inSampleSize);
		return BitmapFactory.decodeFile(bitmapFile.getAbsolutePath(), options);
	}
	
	/**
	 * Refreshes every placed instance of this provider outside the normal update cycle. A null
	 * manager skips the refresh without error.
	 */
	public static void updateAllCardWidgets(Context context){
		ComponentName provider = new ComponentName(context, CardWidgetProvider.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		if(appWidgetManager != null){
			int[] ids = appWidgetManager.getAppWidgetIds(provider);
			for (int id : ids){
				long contactId = PropertiesManager.getContactIdForCardWidget(context, id);
				updateCardWidget(context, appWidgetManager, id, contactId);
			}
		}
		
	}

}
