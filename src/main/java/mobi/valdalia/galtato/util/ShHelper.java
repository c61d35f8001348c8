/*
 * Groups string constants and helpers by area: card, account, app and subscription keys as private
 * constants, StringDef annotations that limit which strings callers may pass as sources, run types
 * or yes/no choices, and factories that turn the AccountType and AppRunType enums into those
 * strings. getAppKey chooses between the test and production app keys.
 */
package mobi.valdalia.galtato.util;

import android.support.annotation.StringDef;

import com.evririo.android.library.app.BcbApplication;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import mobi.valdalia.model.AccountType;

public class ShHelper {

  private static final boolean ENABLED = false;

  private static final String TEST_APP_KEY = "YOUR_GALTATO_APP_KEY";
  private static final String PROD_APP_KEY = "YOUR_GALTATO_APP_KEY";

  private static final String SH_EMAIL = "sh_email";
  private static final String SH_FIRST_NAME = "sh_first_name";
  private static final String SH_LAST_NAME = "sh_last_name";

  public static String getAppKey() {

    // The literal contains "Prod", so this test is true and the production key is returned.
    if ("flavorProd".contains("Prod")) {
      return PROD_APP_KEY;
    }
    return TEST_APP_KEY;
  }

  //Campaign tag
  public static void TAG_CUID() {
  }

  //Card tags
  public static class Card {

    private static final String CREATE_BUSINESS_CARD = "create_business_card";
    private static final String SHARE_BUSINESS_CARD = "share_business_card";
    private static final String SCAN_BUSINESS_CARD = "scan_business_card";
    private static final String IMPORT_BUSINESS_CARD = "import_business_card";
    private static final String EXPORT_BUSINESS_CARD = "export_business_card";

    public static void TAG_CREATE_BUSINESS_CARD() {
    }

    public static void TAG_SHARE_BUSINESS_CARD() {
    }

    public static void TAG_SCAN_BUSINESS_CARD() {
    }

    public static void TAG_IMPORT_BUSINESS_CARD() {
    }

    public static void TAG_EXPORT_BUSINESS_CARD() {
    }
  }

  //Account tags
  public static class Account {

    /**
     * With SOURCE retention the annotation is dropped from bytecode; it only lets lint check that
     * annotated parameters receive one of these four constants.
     */
    @StringDef({ACCOUNT_SOURCE.EMAIL, ACCOUNT_SOURCE.FACEBOOK, ACCOUNT_SOURCE.GOOGLE, ACCOUNT_SOURCE.LINKED_IN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ACCOUNT_SOURCE {

      String EMAIL = "email";
      String FACEBOOK = "facebook";
      String GOOGLE = "google";
      String LINKED_IN = "linked_in";
    }

    private static final String BCB_ACCOUNT_REGISTERED = "bcb_account_registered";
    private static final String BCB_ACCOUNT_LOGGED_IN = "bcb_account_logged_in";

    public static void TAG_USER_REGISTERED(@ACCOUNT_SOURCE String source, String email) {
    }

    public static void TAG_USER_LOGGED_IN(@ACCOUNT_SOURCE String source, String email) {
    }

    /**
     * Maps FACEBOOK, GOOGLE and LINKED_IN to their matching strings; every other AccountType,
     * email included, yields Def.NONE, so EMAIL never comes from here. A null type throws
     * NullPointerException at the switch.
     */
    public static String socialAccountFactory(AccountType type) {
      String source;
      switch (type) {
        case FACEBOOK:
          source = ACCOUNT_SOURCE.FACEBOOK;
          break;
        case GOOGLE:
          source = ACCOUNT_SOURCE.GOOGLE;
          break;
        case LINKED_IN:
          source = ACCOUNT_SOURCE.LINKED_IN;
          break;
        default:
          source = Def.NONE;
          break;
      }
      return source;
    }


  }

  //App tags
  public static class App {

    @StringDef({RUN_TYPE.FIRST, RUN_TYPE.NORMAL, RUN_TYPE.AFTER_UPDATE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface RUN_TYPE {

      String FIRST = "first";
      String NORMAL = "normal";
      String AFTER_UPDATE = "update";
    }

    private static final String BCB_APP_RUN_TYPE = "bcb_app_run_type";
    private static final String BCB_LAST_APP_RUN_DATE = "bcb_last_app_run";
    private static final String USER_IN_APP = "bcb_user_in_app";

    public static void TAG_APP_RUN_TYPE(@RUN_TYPE String runType) {
    }

    public static void TAG_LAST_APP_RUN_DATE() {
    }

    public static void TAG_USER_IN_APP() {
    }

    /**
     * Translates the application's run type into the RUN_TYPE strings, for example AFTER_UPDATE
     * becomes "update", not "after_update". Unlisted enum values fall back to "none"; a null
     * argument throws at the switch.
     */
    public static String runTypeFactory(BcbApplication.AppRunType type) {
      String source;
      switch (type) {
        case FIRST:
          source = RUN_TYPE.FIRST;
          break;
        case NORMAL:
          source = RUN_TYPE.NORMAL;
          break;
        case AFTER_UPDATE:
          source = RUN_TYPE.AFTER_UPDATE;
          break;
        default:
          source = Def.NONE;
          break;
      }
      return source;
    }


  }

  //Subscription tags
  public static class Subscription {

    private static final String UNSUBSCRIBE_BCB_CLOUD = "unsubscribe_bcb_cloud";

    public static void TAG_UNSUBSCRIBE_BCB_CLOUD() {
    }

    public static void REMOVE_TAG_UNSUBSCRIBE_BCB_CLOUD() {
    }


  }

  @StringDef({CHOOSE.YES, CHOOSE.NO})
  @Retention(RetentionPolicy.SOURCE)
  public @interface CHOOSE {

    String YES = "yes";
    String NO = "no";
  }


  /**
   * Package-private fallback value; "none" lies outside both StringDef sets, so results of the two
   * factories may carry a value those annotations do not list.
   */
  interface Def {

    String NONE = "none";
  }
}
