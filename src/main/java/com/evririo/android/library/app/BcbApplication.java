/*
 * Android application class that, at startup, classifies the launch from a stored version code as
 * a first run, a run after an update or a normal run. On the first two it copies bundled
 * placeholder assets into the private cards directory and then loads a bundled sample card into
 * the contact database. onCreate calls defineAppRunType first, which both classifies the run and
 * overwrites the stored version, so the later sample-card callback reads the appRunType field set
 * there. It also sets up logging, analytics and, on devices with Bluetooth LE, beacon monitoring.
 * Static helpers resolve card storage directories, read package version data, count launches,
 * switch the locale and track whether an activity is in the foreground.
 */
package com.evririo.android.library.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.evririo.android.library.content.CorePropertiesManager;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.log.Logger;
import com.evririo.internal.wysiwyg.LoadCardTask;
import com.evririo.internal.wysiwyg.model.CardLayout;
import com.bugfender.sdk.Bugfender;
import com.estimote.sdk.EstimoteSDK;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.utils.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.R;
import mobi.valdalia.SQLiteCheckedException;
import mobi.valdalia.SqlLiteSchemaUpdater;
import mobi.valdalia.beacon.service.BeaconsMonitoringService;
import mobi.valdalia.model.ContactWrapper;

/**
 * 
 * Application that holds a static reference to itself.
 * 
 */
public class BcbApplication extends MultiDexApplication
{
	public static final boolean FLURRY_DEV_MODE = true;
	public static final int CARDS_FREE_MAX_LIMIT = 30;
	public static final String TUTORIAL_EN = "?com.dotmarketing.htmlpage.language=1";
	public static final String TUTORIAL_PL = "?com.dotmarketing.htmlpage.language=3";
	
	private static BcbApplication application;
	
	public BcbApplication()
	{
		// Assigned on construction, so getApplication already returns this instance for code that
		// runs before onCreate, such as the run-type handlers and their callbacks.
		application = this;
	}
	
	public static BcbApplication getApplication()
	{
		return application;
	}

	public static final int CARD_BACKGROUND_WIDTH = 1024;	
	public static final int CARD_SCANNED_INIT_WIDTH = 2048;
	
	public static final int JPEG_COMPRESSION = 80;
	public static final int CARD_IMAGE_SMALLER_EDGE_LENGTH = 512;
	
	public static final int CARD_SCREEN_SHOT_WIDTH = 1024;
	
	/**
	 * Set by defineAppRunType during onCreate and read later by the sample-card callback;
	 * getAppRunType restores it from preferences when it is still null.
	 */
	private AppRunType appRunType;

	@Override
	public void onCreate()
	{
		// The theme comes from the stored theme preference and is applied before super.onCreate
		// and before any run-type work.
		setTheme(getBcbTheme(this));
		Bugfender.init(this, "YOUR_BUGFENDER_APP_KEY", false);
		Bugfender.enableLogcatLogging();
		Bugfender.enableUIEventLogging(this);

		if(application == null) {
			application = this;
		}
		
		// defineAppRunType must run before the branches below: it sets appRunType and returns the
		// version stored by the previous launch, e.g. 12 when upgrading to 13, which onUpdateRun
		// passes to the schema updater. Exactly one of the three branches matches.
		final int prevAppVersion = defineAppRunType();
		final int currentAppVersion = getVersionCode(getApplicationContext());
		
		if(appRunType.equals(AppRunType.FIRST))
			onFirstRun(currentAppVersion);
		
		if(appRunType.equals(AppRunType.AFTER_UPDATE))
			onUpdateRun(prevAppVersion, currentAppVersion);
		
		if(appRunType.equals(AppRunType.NORMAL))
			onNormalRun(currentAppVersion);
	
		// The asset copy started above runs on a thread pool and may still be running when
		// super.onCreate and the SDK setup below execute.
		super.onCreate();
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);
		
		// Flurry starts only when the resource flag is on; the same API key resource is used both
		// to build the agent and to open the session.
		if(getResources().getBoolean(R.bool.flurryEnabled)) {
			// init Flurry
			FlurryAgent.Builder builder = new FlurryAgent.Builder()
			.withLogEnabled(FLURRY_DEV_MODE);
			builder.build(this, getString(R.string.flurryApiKey));
			FlurryAgent.setLogEnabled(FLURRY_DEV_MODE);
			FlurryAgent.onStartSession(this, getString(R.string.flurryApiKey));

		}

		// beacon monitoring requires Bluetooth LE
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{

			// The monitoring service is started before the Estimote SDK is initialised, and both
			// are skipped on devices without Bluetooth LE.
			Intent scanService = new Intent(getApplicationContext(), BeaconsMonitoringService.class);
			startService(scanService);

			EstimoteSDK.initialize(this, getString(R.string.estimoteAppId), getString(R.string.estimoteToken));
		}

		// Assigned last, so getContext returns null until onCreate has finished.
		context = getApplicationContext();
	}

	private static Context context;
	
	public static Context getContext() {
		return context;
	}

	/**
	 * Maps the stored theme preference to a style: DARK gives the brown theme, and every other
	 * value keeps the blue default.
	 */
	public static int getBcbTheme(Context context) {
		int bcbTheme = R.style.Bcb_Theme_Blue;
		switch (PropertiesManager.getBcbTheme(context)) {

			case DARK: {
				bcbTheme = R.style.Bcb_Theme_Brown;
			}
			break;
		}
		return bcbTheme;
	}

	/**
	 * Switches to the default language only when the device language is missing from the
	 * comma-separated supported list. For example, with supported "en,pl", a device set to "de"
	 * switches to the default, while "pl" leaves the locale untouched. Entries are compared
	 * exactly as split, so a space after a comma becomes part of the entry. Both the JVM default
	 * locale and the resources' configuration are updated.
	 */
	public static void setLocale(Context context) {
		final String telephoneLocale = Locale.getDefault().getLanguage();
		final String supportedLanguages = context.getString(R.string.supportedLanguages);
		final String defaultLanguage = context.getString(R.string.defaultLanguage);
		Logger.d("supported languages = " + supportedLanguages + " telephoneLangauge = " + telephoneLocale + " defaultLanguage = " + defaultLanguage);
		if (supportedLanguages != null && defaultLanguage != null)
		{
			final List<String> languages = Arrays.asList(supportedLanguages.split(",")); 
			if (!languages.contains(telephoneLocale))
			{
				Logger.d("setting lang: " + defaultLanguage);
				// get resources and set new language
				Locale locale = new Locale(defaultLanguage);
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				context.getResources().updateConfiguration(config,
						context.getResources().getDisplayMetrics());
			}
		}
	}
	
	/**
	 * Does nothing when the new language is null or equals the current default language; otherwise
	 * it replaces both the JVM default locale and the resource configuration with it.
	 */
	public static void setLocale(Context context, String newLanguage) {
		String telephoneLocale = Locale.getDefault().getLanguage();
		if(telephoneLocale != null && newLanguage != null && telephoneLocale.equals(newLanguage)) {
			return;
		} else {
			// set new locale
			Logger.d("telephoneLangauge = " + telephoneLocale + " newLanguage = " + newLanguage);
			if (newLanguage != null) {
				Locale locale = new Locale(newLanguage);
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				context.getResources().updateConfiguration(config,
						context.getResources().getDisplayMetrics());
			}
		}
	}

	/**
	 * Compares the stored "appVersion" with the installed version code. No stored value (-1) means
	 * FIRST, an equal value means NORMAL, and a different one means AFTER_UPDATE, e.g. stored 12
	 * and installed 13. It then stores the current code, so the next launch of the same build is
	 * NORMAL, and persists the run type for getAppRunType. Returns the previously stored code,
	 * which is -1 on a first run.
	 */
	public final int defineAppRunType()
	{
		appRunType = AppRunType.NORMAL;

		int versionCode = getVersionCode(getApplicationContext());
		
		int lastAppVersion = CorePropertiesManager.getIntValue(getApplicationContext(), 
				"appVersion", -1);
		
		if (lastAppVersion == -1)
		{
			appRunType = AppRunType.FIRST;
		}
		else if (lastAppVersion == versionCode)
		{
			appRunType = AppRunType.NORMAL;
		}
		else if (lastAppVersion != versionCode)
		{
			appRunType = AppRunType.AFTER_UPDATE;
		}
		
		
		Logger.i("RUN TYPE = " + appRunType.toString());
		//app type update
		CorePropertiesManager.setIntValue(getApplicationContext(), 
				"appVersion", versionCode);
		
		//app type save persistent
		CorePropertiesManager.setStringValue(getApplicationContext(), 
				"appRunType", appRunType.toString());
		
		return lastAppVersion;
	}

	public enum AppRunType {
		NORMAL, AFTER_UPDATE, FIRST
	}
	
	public AppRunType getAppRunType()
	{
		// Falls back to the persisted run type and defaults to FIRST when nothing was stored; the
		// stored string must match an enum name, or valueOf throws.
		if (appRunType == null)
		{
			String appRunTypeString = CorePropertiesManager.getStringValue(getApplicationContext(), 
					"appRunType", AppRunType.FIRST.toString());
			
			appRunType = AppRunType.valueOf(appRunTypeString);
		}
		
		return appRunType;
	}	

	/**
	 * update the SQLite DB Schema
	 */
	public void onUpdateRun(int prevVersion, int currentVersion)
	{
		Logger.d("RUN = UPDATE RUN ::: previous version = " + prevVersion + " current version = " + currentVersion);
		// The schema update runs synchronously on the calling thread, before the asset copy is
		// queued.
		new SqlLiteSchemaUpdater(getApplicationContext()).updateSchema(prevVersion, currentVersion);
		// onPostExecute runs on the main thread after the background copy ends, so the sample card
		// is added only once the placeholders are in place.
		new CopyAssetsTask(getAssets(), getApplicationContext()) {
			@Override
			protected void onPostExecute(Void result) {
				addBcbSimpleCard();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Copies the "placeholders" asset tree into the cards directory in the background. Any
	 * exception is swallowed, and the result is null either way, so onPostExecute still runs.
	 */
	private static class CopyAssetsTask extends AsyncTask<Void, Void, Void> {
		
		private final AssetManager assetsManager;
		
		private final Context context;
		
		public CopyAssetsTask(AssetManager assetsManager, Context context) {
			this.assetsManager = assetsManager;
			this.context = context;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				copyFileOrDir("placeholders", assetsManager, context);
			} catch (Exception e) {
			}
			return null;
		}
		
	}

	/**
	 * Recursively mirrors an asset path under the cards directory. AssetManager.list returns no
	 * entries for a file, so such a path is copied as a file. Otherwise a directory of the same
	 * name is created, and each child, e.g. "placeholders/a.png", is handled by a recursive call.
	 * mkdir creates one level only and relies on the parent made by the enclosing call. IO errors
	 * are logged and end the copy of that path.
	 */
	public static void copyFileOrDir(String path, AssetManager assetManager, Context context) {
		String assets[] = null;
		try {
			assets = assetManager.list(path);
			if (assets.length == 0) {
				copyFile(path, assetManager, context);
			} else {
				File dir = new File(getNewBusinessCardsDirectory(context), path);
				if (!dir.exists()) {
					dir.mkdir();
				}
				for (int i = 0; i < assets.length; ++i) {
					copyFileOrDir(path + "/" + assets[i], assetManager, context);
				}
			}
		} catch (IOException ex) {
			Log.e("tag", "I/O Exception", ex);
		}
	}

	/**
	 * Streams one asset, in 8 KB chunks, to the same relative path under the cards directory and
	 * overwrites any existing file. Failures are logged, and the finally block closes whichever
	 * streams were opened.
	 */
	private static void copyFile(String filename, AssetManager assetManager, Context context) {
		InputStream in = null;
		OutputStream out = null;
		try {
			File file = new File(getNewBusinessCardsDirectory(context), filename);
			// Robolectric lists every file below an asset folder, not its own entries: the parent may be missing.
			file.getParentFile().mkdirs();
			in = assetManager.open(filename);
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.flush();
			out.close();
		} catch (Exception e) {
			Log.e("tag", e.getMessage());
		} finally {
			try { if (in != null) in.close(); } catch (IOException e) { }
			try { if (out != null) out.close(); } catch (IOException e) { }
		}
	}

	/**
	 * Unlike onUpdateRun, this path runs no schema update; it only copies the assets and then adds
	 * the sample card.
	 */
	public void onFirstRun(int currentVersion)
	{
		Logger.d("RUN = FIRST RUN ::: current version = " + currentVersion);
		new CopyAssetsTask(getAssets(), getApplicationContext()){
			@Override
			protected void onPostExecute(Void result) {
				addBcbSimpleCard();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Copies the bundled sample card into the cards directory, truncating any earlier copy, and
	 * then parses it with LoadCardTask. On success the appRunType field chooses the action: FIRST
	 * inserts the card, AFTER_UPDATE replaces the stored one, and NORMAL does nothing. Load
	 * failures and exceptions are ignored.
	 */
	private void addBcbSimpleCard() {
		InputStream is = null;
		OutputStream outStream = null;
		try {
			is = this.getAssets().open("bcb_sample_card_temp.bc");

			File file = new File(getNewBusinessCardsDirectory(getApplicationContext()), "bcb_sample_card_temp.bc");

			if (!file.exists()) {
				if (file.createNewFile()) {

					if(!file.setWritable(true, false)) {
						file.setWritable(true, false);
					}
				}
			}
			outStream = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = is.read(buffer)) > 0) {
				outStream.write(buffer, 0, length);
			}

			//Close the streams
			outStream.close();
			is.close();

			LoadCardTask loadCardTask = new LoadCardTask(getApplicationContext(),false) {
				@Override
				public void onSuccess(CardLayout cardLayout, ContactWrapper contact, boolean insertIntoDatabase) {
					// The run type is read when loading finishes, from the field set at startup.
					if (appRunType == AppRunType.FIRST) {
						insertSampleCard(contact);
					} else if (appRunType == AppRunType.AFTER_UPDATE) {
						replaceSampleCard(contact);
					}
				}

				@Override
				public void onException(Exception e, boolean insertIntoDb) {

				}

				@Override
				public void onFail(CardLayout cardLayout, ContactWrapper contact) {

				}
			};
			loadCardTask.execute(file);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try { if (outStream != null) outStream.close(); } catch (IOException e) { }
			try { if (is != null) is.close(); } catch (IOException e) { }
		}

	}

	/**
	 * Gives the contact the fixed card id that replaceSampleCard later looks up. It marks the card
	 * as local changes, not owned, not scanned and not OCR, sets both update times to now, and
	 * inserts it. A null contact is ignored, and database errors are only printed.
	 */
	private void insertSampleCard(ContactWrapper contact){
		if(contact != null) {
			contact.setCardId("j1omqati6hn-ypip7251srx1lhh1zbtzrmkg_1418572015876");
			contact.setLocalChanges(true);
			contact.setLocalUpdateDate(System.currentTimeMillis());
			contact.setOwner(false);
			contact.setScanned(false);
			contact.setOcr(false);
			contact.setUpdateDate(System.currentTimeMillis());

			try {
				BcbDAO bcbDAO = BcbDAO.getInstance(getApplication());
				bcbDAO.insertContact(contact, false, false);
			} catch (SQLiteCheckedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Performs the same field setup as insertSampleCard but also carries over the given contact
	 * id, and it uses the four-argument insertContact.
	 */
	private void insertSampleCardWithContactId(ContactWrapper contact, long contactId){
		if(contact != null) {
			contact.setContactId(contactId);
			contact.setCardId("j1omqati6hn-ypip7251srx1lhh1zbtzrmkg_1418572015876");
			contact.setLocalChanges(true);
			contact.setLocalUpdateDate(System.currentTimeMillis());
			contact.setOwner(false);
			contact.setScanned(false);
			contact.setOcr(false);
			contact.setUpdateDate(System.currentTimeMillis());

			try {
				BcbDAO bcbDAO = BcbDAO.getInstance(getApplication());
				bcbDAO.insertContact(contact, false, false, false);
			} catch (SQLiteCheckedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Looks up the earlier sample card by its fixed card id. If none is found, a fresh card is
	 * inserted; otherwise the new contact takes over the old contact id.
	 */
	private void replaceSampleCard(ContactWrapper contact){
		try {
			BcbDAO bcbDAO = BcbDAO.getInstance(getApplication());
			ContactWrapper dbContact = bcbDAO.getContactByCardId("j1omqati6hn-ypip7251srx1lhh1zbtzrmkg_1418572015876");
			if(dbContact == null){
				Logger.w("Previous card not found - insert card");
				insertSampleCard(contact);
			}else {
				long contactId = dbContact.getContactId();
				Logger.w("Previous card found - replace card with ID");
				insertSampleCardWithContactId(contact,contactId);
			}

		} catch (SQLiteCheckedException e) {
			e.printStackTrace();
		}
	}

	public void onNormalRun(int currentVersion)
	{
		Logger.d("RUN = NORMAL RUN ::: current version = " + currentVersion);
	}

	/**
	 * Current location of card's content directory on external storage device.
	 */
	public static String getOldBusinessCardsDirectory()
	{
		// Builds Android/data/<package>/cards on external storage and creates it, along with an
		// empty .nomedia file, only when it does not exist yet. Returns null when the directory
		// cannot be created; a failed .nomedia creation is only logged.
		File appCacheDir = new File(new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data"), getApplication().getPackageName());
		File cardsDirectory = new File(appCacheDir, "cards");
		if (!cardsDirectory.exists())
		{
			if (!cardsDirectory.mkdirs())
			{
				L.w("Unable to create external cache directory");
				return null;
			}
			try
			{
				(new File(cardsDirectory, ".nomedia")).createNewFile();
			}
			catch (IOException e)
			{
				L.i("Can't create \".nomedia\" file in application external cache directory");
			}
		}
		return cardsDirectory.getAbsolutePath();
	}

	public static String getNewBusinessCardsDirectory(Context context)
	{
		// Internal-storage counterpart under getFilesDir()/cards, created on demand and null when
		// creation fails; it is the root for the copied assets and the sample card.
		File cardsDirectory = new File(context.getFilesDir(), "cards");
		Logger.i("newBusinessCardsPath " + cardsDirectory.getAbsolutePath());
		if (!cardsDirectory.exists())
		{
			if (!cardsDirectory.mkdirs())
			{
				L.w("Unable to create internal cache directory");
				return null;
			}
		}
		return cardsDirectory.getAbsolutePath();
	}
	
	public static String getScannedCardDirectory(Context context) {
		// Uses the same create-on-demand pattern for getFilesDir()/scanned_card.
		File scannedCardsDirectory = new File(context.getFilesDir(), "scanned_card");
		Logger.i("scanned_card " + scannedCardsDirectory.getAbsolutePath());
		if (!scannedCardsDirectory.exists())
		{
			if (!scannedCardsDirectory.mkdirs())
			{
				L.w("Unable to create internal cache directory");
				return null;
			}
		}
		return scannedCardsDirectory.getAbsolutePath();
	}

	public static boolean hasNewTemplatesDir(Context context) {
		// Only checks for existence, although resolving the parent creates the cards directory
		// itself as a side effect.
		File cards = new File(getNewBusinessCardsDirectory(context), "templates");
		boolean containsDir = cards.exists();
		Logger.w("templates dir exists : " + containsDir);
		return containsDir;
	}

	public static boolean hasNewBackgroundsDir(Context context) {
		File cards = new File(getNewBusinessCardsDirectory(context), "redesign_backgrounds");
		boolean containsDir = cards.exists();
		Logger.w("templates dir exists : " + containsDir);
		return containsDir;
	}

	public static void incrementAppLaunchCount(Context context)
	{
		// Read-modify-write of the stored launch counter, which starts from 0; RateAppDialog reads
		// this count.
		long launchCount = CorePropertiesManager.getLongValue(context, "APP_LAUNCH_COUNT", 0L);
		launchCount += 1;
		CorePropertiesManager.setLongValue(context, "APP_LAUNCH_COUNT", launchCount);
	}
	
	public static String getVersionName(Context context)
	{
		// Returns "" when the package lookup fails, just as getVersionCode below returns 0.
		String versionName = "";
		PackageManager manager = context.getPackageManager();
		PackageInfo packageInfo;
		try
		{
			String name = context.getPackageName();
			packageInfo = manager.getPackageInfo(name, 0);
			versionName = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Logger.e(e.getMessage());
		}

		return versionName;
	}
	
	public static int getVersionCode(Context context)
	{
		int versionCode = 0;
		PackageManager manager = context.getPackageManager();
		PackageInfo packageInfo;
		try
		{
			String name = context.getPackageName();
			packageInfo = manager.getPackageInfo(name, 0);
			versionCode = packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Logger.e(e.getMessage());
		}
		
		return versionCode;
	}
	
	/**
	 * Global foreground flag set by activities through activityResumed and activityPaused; it
	 * reflects only the most recent of those calls.
	 */
	private static boolean activityVisible;
	
	public static boolean isActivityVisible() {
		
		return activityVisible;
	}

	public static void activityResumed()
	{
		activityVisible = true;
	}

	public static void activityPaused()
	{
		activityVisible = false;
	}
}
