/*
 * Stores and reads the app's persistent settings (login state, contact sync options, widget
 * bindings, theme, onboarding counters, social login data and the push registration id) through
 * static getters and setters that mostly delegate to the typed helpers inherited from
 * CorePropertiesManager. Each method takes a Context and keeps no state of its own; the values
 * live in Android SharedPreferences under the key constants declared here. Lists of contact ids
 * are kept as comma-joined strings and parsed back on read, and the social user is kept as Gson
 * JSON. The registration id lives in its own preferences file together with the app version code
 * it was saved under, so a later version reads it as absent.
 */
package com.evririo.android.library.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.evririo.android.library.log.Logger;
import com.evririo.android.library.security.Sha1Helper;
import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import mobi.valdalia.OnBoardingDialog;
import mobi.valdalia.gcm.GCMRegistrationResponse;
import mobi.valdalia.gcm.GCMRegistrationTaskLegacy;
import mobi.valdalia.model.SocialAppUser;

@SuppressWarnings("WeakerAccess")
public class PropertiesManager extends CorePropertiesManager {

    /**
     * Each key string is the stored name of its setting, so changing one leaves values saved under
     * the old name unreachable.
     */
    public static final String USER_ID = "userId";
    public static final String USER_LOGIN = "userLogin";
    public static final String USER_PASSWORD = "userPassword";
    public static final String USER_FIRST_NAME = "userFirstName";
    public static final String USER_LAST_NAME = "userLastName";
    public static final String IS_LOGGED_IN = "isLoggedIn";
    public static final String LOGIN_METHOD = "loginMethod";

    public static final String APP_RUN_TYPE = "appRunType";
    public static final String OWNER_ID = "ownerId";
    private static final String ACCOUNT_ID = "accountId";
    public static final String LAST_LOGGED_USER_LOGIN = "lastLoggedUserLogin";

    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    private static final String REFRESH_CARDS_LIST = "refreshCardsList";
    private static final String REFRESH_CONTACTS_LIST = "refreshContactsList";

    private static final String REFRESH_FOLDERS_BY_LOGOUT = "refreshFoldersByLogout";

    private static final String SUBSCRIPTION_ACTIVE = "subscriptionActive";

    /**
     * Integer values for the beacon notification setting; getBeaconNotificationProperty passes
     * ALWAYS, that is 2, as its default.
     */
    public static final int ALWAYS = 2;
    public static final int ONLY_NEW = 1;
    public static final int NEVER = 0;
    private static final String BEACON_NOTIFICATION =  "beaconNotification";
    private static final String ALWAYS_ASK_ABOUT_SYNC_ACCOUNT = "alwaysAskAboutSyncAccount";
    private static final String SYNC_ON_WIFI_ONLY = "syncOnWifiOnly";
    private static final String LAST_SYNC_DATE = "lastSyncDate";
    private static final String USER_HAD_SUBSCRIPTION = "userHadSubscription";
    private static final String USER_IN_APP = "userInApp";
    private static final String BCB_THEME = "bcbTheme";

    public static void setUserInApp(Context context,boolean isUserInApp){
        setBooleanValue(context,USER_IN_APP,isUserInApp);
    }

    public static boolean isUserInApp(Context context){
        return getBooleanValue(context,USER_IN_APP,false);
    }

    public static boolean hadUserSubscription(Context context){
        return getBooleanValue(context,USER_HAD_SUBSCRIPTION);
    }

    public static void setUserHadSubscription(Context context, boolean didUserHadSubscription){
        setBooleanValue(context,USER_HAD_SUBSCRIPTION, didUserHadSubscription);
    }

    /**
     * Logs the user out by clearing the flag and blanking login and password;
     * LAST_LOGGED_USER_LOGIN, the owner and account ids, the social token and the social user data
     * keep their values.
     */
    public static void clearUserData(Context context){
        setBooleanValue(context, IS_LOGGED_IN, false);
        setStringValue(context, USER_LOGIN, "");
        setStringValue(context, USER_PASSWORD, "");
    }

    private static final String PERFORM_SYNC = "performSync";
    private static final String FLASH_MODE = "flashMode";
    private static final String CONTACTS_SORT_POSITION = "contactsSortPosition";
    private static final String CONTACTS_SYNC_ENABLED = "contactsSyncEnabled";
    private static final String SHOW_CONTACTS_SYNC_DIALOG = "showContactsSyncDialog";
    private static final String SHOW_CARD_DURING_INCOMING_CALL = "showCardDuringIncomingCall";
    private static final String CARD_WIDGET_PREFIX = "cardWidgetPrefix_";
    private static final String CONTACTS_IDS_TO_SYNC = "contactsIdsToSync";
    private static final String CONTACTS_IDS_TO_RECREATE = "contactsIdsToRecreate";
    private static final String CONTACTS_PRO_FEATURES_UNLOCKED = "contactsProFeaturesUnlocked";

    private static final String BEACONS_VISIBLE = "beaconsVisible";

    private static final String NEARBY_DIALOG_INFO_SHOWED = "ndis";
    private static final String LAST_SEEN_DALOG_INFO_SHOWED = "lsdis";
    private static final String INTERACTIVE_DIALOG_INFO_SHOWED = "idis";


    private static final String SOCIAL_USER_LOGGED_IN = "socialLoggedIn";
    private static final String SOCIAL_USER_DATA = "socialUser";
    private static final String SOCIAL_TOKEN = "socialToken";

    /**
     * Same key text as PROPERTY_APP_VERSION, but that one is only used against the separate GCM
     * preferences file, so the two do not collide.
     */
    public static final String APP_VERSION = "appVersion";
    public static final String APP_RATING_ENABLED = "APP_RATING_ENABLED";
    public static final String APP_LAUNCH_COUNT = "APP_LAUNCH_COUNT";
    public static final String APP_RATE_TIME = "APP_RATE_TIME";

    public static void setPerformSync(Context context, boolean performSync) {
        setBooleanValue(context, PERFORM_SYNC, performSync);
    }

    public static boolean shouldPerformSync(Context context) {
        return getBooleanValue(context, PERFORM_SYNC);
    }

    public static void setLoggedIn(Context context, boolean loggedIn) {
        setBooleanValue(context, IS_LOGGED_IN, loggedIn);
    }

    public static boolean isLoggedIn(Context context) {
        return getBooleanValue(context, IS_LOGGED_IN);
    }

    public static void setEmail(Context context, String email) {
        setStringValue(context, USER_LOGIN, email);
    }

    public static String getEmail(Context context) {
        return getStringValue(context, USER_LOGIN);
    }

    /**
     * Keeps the value the e-mail login sends, built with the e-mail set before, and never the
     * password itself.
     */
    public static void setPassword(Context context, String password) {
        // Hashes the password first, appends that digest to the stored e-mail and hashes the
        // result again, so getPassword returns this final digest and never text comparable to the
        // raw password.
        setStringValue(context, USER_PASSWORD, Sha1Helper.sha1(getEmail(context) + Sha1Helper.sha1(password)));
    }

    public static String getPassword(Context context) {
        return getStringValue(context, USER_PASSWORD);
    }

    public static void setFlashMode(Context context, String flashMode) {
        setStringValue(context, FLASH_MODE, flashMode);
    }

    public static String getFlashMode(Context context) {
        String flashMode = getStringValue(context, FLASH_MODE);
        // A blank stored value is turned into null, so callers see null rather than an empty
        // string, including after setFlashMode(context, "").
        if (flashMode.equals("")) {
            flashMode = null;
        }
        return flashMode;
    }

    public static void setContactsSortPosition(Context context, int newPosition) {
        setIntValue(context, CONTACTS_SORT_POSITION, newPosition);
    }

    public static int getContactsSortPosition(Context context) {
        return getIntValue(context, CONTACTS_SORT_POSITION);
    }

    public static void setContactsSync(Context context, boolean enabled) {
        setBooleanValue(context, CONTACTS_SYNC_ENABLED, enabled);
    }

    public static boolean isContactsSyncEnabled(Context context) {
        // Explicit default of false, so sync stays off until something stores true.
        return getBooleanValue(context, CONTACTS_SYNC_ENABLED, false);
    }


    public static void setShowContactsSyncDialog(Context context, boolean show) {
        setBooleanValue(context, SHOW_CONTACTS_SYNC_DIALOG, show);
    }


    public static boolean shouldShowContactsSyncDialog(Context context) {
        // Defaults to true, so the dialog counts as due until something stores false.
        return getBooleanValue(context, SHOW_CONTACTS_SYNC_DIALOG, true);
    }


    public static boolean shouldRefreshContactsList(Context context) {
        return getBooleanValue(context, REFRESH_CONTACTS_LIST, false);
    }

    public static void setRefreshContactsList(Context context, boolean refresh) {
        setBooleanValue(context, REFRESH_CONTACTS_LIST, refresh);
    }

    public static void setRefreshFoldersByLogout(Context context, boolean refreshFoldersByLogout) {
        setBooleanValue(context, REFRESH_FOLDERS_BY_LOGOUT, refreshFoldersByLogout);
    }

    public static boolean shouldRefreshFoldersByLogout(Context context) {
        return getBooleanValue(context, REFRESH_FOLDERS_BY_LOGOUT, false);
    }

    public static void setContactIdForCardWidget(Context context, long contactId, int cardWidgetId) {
        // Each widget gets its own key by appending its id, e.g. widget 12 is stored under
        // "cardWidgetPrefix_12".
        setLongValue(context, CARD_WIDGET_PREFIX + cardWidgetId, contactId);
    }

    public static long getContactIdForCardWidget(Context context, int cardWidgetId) {
        return getLongValue(context, CARD_WIDGET_PREFIX + cardWidgetId);
    }

    public static void setShowCardDuringIncomingCall(Context context, boolean show) {
        setBooleanValue(context, SHOW_CARD_DURING_INCOMING_CALL, show);
    }

    public static boolean getShowCardDuringIncomingCall(Context context) {
        // Defaults to true when nothing has been stored.
        return getBooleanValue(context, SHOW_CARD_DURING_INCOMING_CALL, true);
    }

    public static void setBcbTheme(Context context, Theme newTheme) {
        // Stores the explicit int code (LIGHT 1, DARK 2), not the ordinal, so reordering the enum
        // keeps saved themes valid.
        setIntValue(context, BCB_THEME, newTheme.getThemeIntValue());
    }

    public static Theme getBcbTheme(Context context) {
        // The default of 1 yields LIGHT when no theme has been stored.
        return Theme.getThemeFromIntValue(CorePropertiesManager.getIntValue(context, BCB_THEME, 1));
    }

    public enum Theme{
        LIGHT, DARK;

        /**
         * Maps 1 to LIGHT and 2 to DARK; any other number, such as 0, falls back to LIGHT rather
         * than throwing.
         */
        public static Theme getThemeFromIntValue(int theme){
            Theme theme1;
            switch (theme) {
                case 1:
                    theme1 = LIGHT;
                    break;
                case 2:
                    theme1 = DARK;
                    break;
                default:
                    theme1 = LIGHT;
            }
            return theme1;
        }

        /**
         * Inverse of getThemeFromIntValue; the default branch is not reached by the two declared
         * constants but keeps the local definitely assigned.
         */
        public int getThemeIntValue(){
            int i;
            switch (this) {
                case LIGHT:
                    i = 1;
                    break;
                case DARK:
                    i = 2;
                    break;
                default:
                    i = 1;
            }
            return i;
        }
    }


    /** Adds contacts ids to sync to the already existing ones
     */
    public static void setGoogleContactsIdsToSync(Context context, List<Long> contactsIds) {
        // Starts from the stored list so the call merges rather than replaces; contains compares
        // Long by value, so duplicates are skipped and existing order is kept, e.g. stored "5,7"
        // plus [7, 9] gives [5, 7, 9].
        List<Long> newContactsIds = getGoogleContactsIdsToSync(context);
        for (Long contactId : contactsIds) {
            if (!newContactsIds.contains(contactId)) {
                newContactsIds.add(contactId);
            }
        }
        // Joins with commas and no trailing separator, e.g. "5,7,9"; the getter splits on the same
        // character, so the two must change together.
        StringBuilder newStringIdsBuilder = new StringBuilder();
        for (int i = 0; i < newContactsIds.size(); i++) {
            if (i != 0) {
                newStringIdsBuilder.append(",");
            }
            Long id = newContactsIds.get(i);
            newStringIdsBuilder.append(id);
        }
        setStringValue(context, CONTACTS_IDS_TO_SYNC, newStringIdsBuilder.toString());
    }


    public static void clearGoogleContactsIdsToSync(Context context) {
        // An empty string is what getGoogleContactsIdsToSync reads as no ids.
        setStringValue(context, CONTACTS_IDS_TO_SYNC, "");
    }

    public static void setGoogleContactsIdsToRecreate(Context context, List<Long> contactsIds) {
        // Unlike the sync list, this replaces the stored ids outright and keeps duplicates, so [3,
        // 3] is written as "3,3".
        List<Long> newContactsIds = new ArrayList<>();
        for (Long contactId : contactsIds) {
            newContactsIds.add(contactId);
        }
        StringBuilder newStringIdsBuilder = new StringBuilder();
        for (int i = 0; i < newContactsIds.size(); i++) {
            if (i != 0) {
                newStringIdsBuilder.append(",");
            }
            Long id = newContactsIds.get(i);
            newStringIdsBuilder.append(id);
        }
        setStringValue(context, CONTACTS_IDS_TO_RECREATE, newStringIdsBuilder.toString());
    }


    public static List<Long> getGoogleContactsIdsToRecreate(Context context) {
        String stringIds = getStringValue(context, CONTACTS_IDS_TO_RECREATE, "");
        List<Long> result = new ArrayList<>();
        // A value without a comma is parsed directly as a single id, e.g. "42" gives [42]; an
        // empty value gives an empty list.
        if (!stringIds.contains(",") && !stringIds.equals("")) {
            result.add(Long.valueOf(stringIds));
        } else if (!stringIds.equals("")) {
            // Each part is parsed on its own, so one bad entry is logged and skipped: "1,x,3"
            // gives [1, 3]. String.split also drops trailing empty parts, so "1,2," gives [1, 2].
            String[] splittedStringIds = stringIds.split(",");
            for (String s : splittedStringIds) {
                try {
                    result.add(Long.valueOf(s));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    @SuppressLint("UseValueOf")
    public static List<Long> getGoogleContactsIdsToSync(Context context) {
        // Same format and parsing rules as getGoogleContactsIdsToRecreate; new Long(String) parses
        // like Long.valueOf, and the lint suppression covers that constructor.
        String stringIds = getStringValue(context, CONTACTS_IDS_TO_SYNC, "");
        List<Long> result = new ArrayList<>();
        if (!stringIds.contains(",") && !stringIds.equals("")) {
            result.add(new Long(stringIds));
        } else if (!stringIds.equals("")) {
            String[] splittedStringIds = stringIds.split(",");
            for (String s : splittedStringIds) {
                try {
                    result.add(new Long(s));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    public static boolean hasContactsProFeaturesUnlocked(Context context) {
        return getBooleanValue(context, CONTACTS_PRO_FEATURES_UNLOCKED,false);
    }

    public static void setContactsProFeaturesUnlocked(Context context, boolean unlock) {
        setBooleanValue(context, CONTACTS_PRO_FEATURES_UNLOCKED,unlock);
    }

    public static void setLastSyncDate(Context context, long syncDate) {
        setLongValue(context, LAST_SYNC_DATE, syncDate);
    }


    public static long getLastSyncDate(Context context) {
        return getLongValue(context, LAST_SYNC_DATE, 0L);
    }

    public static void setDefaultAccountId(Context context, long accountId) {
        setLongValue(context, ACCOUNT_ID, accountId);
    }


    public static long getDefaultAccountId(Context context) {
        return getLongValue(context, ACCOUNT_ID, 0L);
    }

    public static void setSubscriptionActive(Context context, boolean subscriptionActive) {
        setBooleanValue(context, SUBSCRIPTION_ACTIVE, subscriptionActive);
    }

    public static boolean isSubscriptionActive(Context context) {
        boolean active = getBooleanValue(context, SUBSCRIPTION_ACTIVE);
        // Logs on every read, not only on change.
        Logger.i("isSubscriptionActive "+active);
        return active;
    }

    public static void setSyncOnWifiOnly(Context context, boolean wifiOnly) {
        setBooleanValue(context, SYNC_ON_WIFI_ONLY, wifiOnly);
    }


    public static boolean getSyncOnWifiOnly(Context context) {
        return getBooleanValue(context, SYNC_ON_WIFI_ONLY);
    }


    public static void setAlwaysAskAboutSyncAccount(Context context, boolean alwaysAsk) {
        setBooleanValue(context, ALWAYS_ASK_ABOUT_SYNC_ACCOUNT, alwaysAsk);
    }


    public static boolean getAlwaysAskAboutSyncAccount(Context context) {
        return getBooleanValue(context, ALWAYS_ASK_ABOUT_SYNC_ACCOUNT);
    }


    public static void setOwnerId(Context context, long ownerId) {
        setLongValue(context, OWNER_ID, ownerId);
    }


    public static long getOwnerId(Context context) {
        return getLongValue(context, OWNER_ID, 0L);
    }

    public static void setLastLoggedUserLogin(Context context, String lastLoggedUserLogin) {
        setStringValue(context, LAST_LOGGED_USER_LOGIN, lastLoggedUserLogin);
    }


    public static String getLastLoggedUserLogin(Context context) {
        return getStringValue(context, LAST_LOGGED_USER_LOGIN, "");
    }

    public static void setBeaconNotificationProperty(Context context, int value){
        setIntValue(context, BEACON_NOTIFICATION, value);
    }
    public static int getBeaconNotificationProperty(Context context){
        return getIntValue(context, BEACON_NOTIFICATION, ALWAYS);
    }

    // GCM SETTINGS

    public static void setRegistrationId(GCMRegistrationResponse result, Context context) {
        // Written to a dedicated preferences file rather than through the inherited helpers,
        // together with the current version code, so getRegistrationId can reject ids saved by an
        // older build.
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, result.getRegistrationId());
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, so the id and version are on disk before the method
        // returns.
        editor.commit();
    }

    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // A missing stored version reads as Integer.MIN_VALUE, which must equal the current
        // version code for the id to be returned; e.g. an id saved under version 7 reads as ""
        // once the app reports 8.
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private static SharedPreferences getGCMPreferences(Context context) {
        // The file name comes from the simple class name GCMRegistrationTaskLegacy, so renaming
        // that class points both registration methods at a new, empty file.
        return context.getSharedPreferences(GCMRegistrationTaskLegacy.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package is rethrown unchecked, so callers of both registration methods
            // get a RuntimeException instead of a checked exception.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    // GCM SETTINGS


    //    SOCIAL USER

    public static void setSocialUserLoggedIn(Context context, boolean loggedIn){
        setBooleanValue(context, SOCIAL_USER_LOGGED_IN, loggedIn);
    }

    public static boolean isSocialUserLoggedIn(Context context){

        // Explicit default of false until a social login stores true.
        return getBooleanValue(context, SOCIAL_USER_LOGGED_IN,false);
    }

    public static void saveSocialToken(Context context, String token){
        setStringValue(context, SOCIAL_TOKEN, token);
    }
    public static String getSocialToken(Context context){
        // Returns "" when no token has been saved.
        return getStringValue(context, SOCIAL_TOKEN, "");
    }

    public static void saveSocialAppUser(SocialAppUser user,Context context) {
        // getSocialAppUser reads this key through getStringValue, so that helper has to use the
        // default shared preferences for the saved user to be found.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        Gson gson = new Gson();
        String json = gson.toJson(user);
        editor.putString(SOCIAL_USER_DATA, json);
        Logger.d(json + " saved: " +SOCIAL_USER_DATA);
        // commit blocks until the JSON is written to disk.
        editor.commit();
    }

    public static SocialAppUser getSocialAppUser(Context context){
        Gson gson = new Gson();
        String json = getStringValue(context, SOCIAL_USER_DATA, "");
        // With nothing stored the JSON is "", which Gson parses to null, so callers get null
        // rather than an empty user.
        SocialAppUser user = gson.fromJson(json, SocialAppUser.class);

        return user;
    }
    public static void removeSocialAppUser(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Only the user JSON is removed; the social logged-in flag and token are separate keys and
        // must be cleared on their own.
        editor.remove(SOCIAL_USER_DATA);
        editor.commit();
    }

    //    SOCIAL USER

    //        ONBOARDING STUFF

    private static final String EDIT_CARD_COUNTER = "ecc";
    /**
     * Keys for the two per-dialog onboarding counters.
     */
    private static final String CREATE_CARD_COUNTER = "ccc";

    public static void incrementOnBoardCounter(Context context, OnBoardingDialog dialog){
        // Reads the current count through the same switch, so each dialog increments only its own
        // counter: FIRST_CARD_CREATE at 2 becomes 3, while DEFAULT and any other value write
        // nothing.
        int value = getOnBoardCounter(context,dialog);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        switch (dialog){
            case FIRST_CARD_CREATE:
                editor.putInt(CREATE_CARD_COUNTER, value+1);
                break;
            case FIRST_CARD_EDIT:
                editor.putInt(EDIT_CARD_COUNTER, value+1);
                break;
            case DEFAULT:
                break;
            default:
                break;
        }
        // apply writes to disk in the background and does not report failure, unlike the commit
        // used by the registration and social user methods.
        editor.apply();
    }

    public static int getOnBoardCounter(Context context, OnBoardingDialog dialog){
        // Starts at 0, so DEFAULT and any unlisted dialog always report 0, and the two counters
        // read 0 until first incremented.
        int i = 0;

        switch (dialog){
            case FIRST_CARD_CREATE:
                // Default of 0 means a dialog never counted reads as 0, not as an error.
                i = getIntValue(context,CREATE_CARD_COUNTER,0);
                break;
            case FIRST_CARD_EDIT:
                i = getIntValue(context,EDIT_CARD_COUNTER,0);
                break;
            case DEFAULT:  break;
            default: break;
        }


        return i;
    }


    public static void setBeaconsVisible(Context context, boolean visible) {
        // Stored through the inherited boolean helper with no explicit default.
        setBooleanValue(context, BEACONS_VISIBLE, visible);
    }


    public static boolean getBeaconsVisible(Context context) {
        return getBooleanValue(context, BEACONS_VISIBLE);
    }


    public static void setNearbyDialogInfoShowed(Context context, boolean showed) {
        // Qualified calls through PropertiesManager resolve to the same inherited helpers as the
        // unqualified calls above.
        PropertiesManager.setBooleanValue(context, NEARBY_DIALOG_INFO_SHOWED, showed);
    }


    public static boolean nearbyDialogInfoShowed(Context context) {
        // Explicit default of false, so the info counts as not yet shown until set.
        return PropertiesManager.getBooleanValue(context, NEARBY_DIALOG_INFO_SHOWED, false);
    }


    public static void setLastSeenDialogInfoShowed(Context context, boolean showed) {
        PropertiesManager.setBooleanValue(context, LAST_SEEN_DALOG_INFO_SHOWED, showed);
    }


    public static boolean lastSeenDialogInfoShowed(Context context) {
        // Explicit default of false until setLastSeenDialogInfoShowed stores true.
        return PropertiesManager.getBooleanValue(context, LAST_SEEN_DALOG_INFO_SHOWED, false);
    }


    public static void setInteractiveDialogInfoShowed(Context context, boolean showed) {
        PropertiesManager.setBooleanValue(context, INTERACTIVE_DIALOG_INFO_SHOWED, showed);
    }


    public static boolean interactiveDialogInfoShowed(Context context) {
        // Explicit default of false until setInteractiveDialogInfoShowed stores true.
        return PropertiesManager.getBooleanValue(context, INTERACTIVE_DIALOG_INFO_SHOWED, false);
    }
}
