/*
 * Turns the filled-in fields of a contact into an ordered list of actions. Each action pairs a
 * field type, the raw value and a label string resource. The order is fixed: company website,
 * landline, mobile and e-mail, then user landline, mobile and e-mail, then Facebook, Twitter,
 * YouTube, Google+, LinkedIn and Skype. Null or empty values are skipped. Social fields are also
 * skipped when they hold only their configured prefix.
 */
package mobi.valdalia.cards;

import android.content.Context;

import com.evririo.android.library.log.Logger;
import com.evririo.internal.wysiwyg.WysiwygFieldType;

import java.util.ArrayList;
import java.util.List;

import mobi.valdalia.R;
import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.utils.StringUtils;

class OCRCardDetailsActionsProvider {

    /**
     * Each field is tested on its own, so the list has between zero and thirteen entries, in the
     * order of the checks below. Example: a contact with only a company e-mail and a Skype name
     * gives two actions, TEXT_COMPANY_EMAIL followed by IMAGE_SKYPE.
     */
    static List<Action> getActionsForContact(ContactWrapper contact, Context context) {
        List<Action> actions = new ArrayList<Action>();

        String specialValue = contact.getCompanyWebsite();
        if (!StringUtils.isNullOrEmpty(specialValue)) {
            Action action = new Action(WysiwygFieldType.TEXT_COMPANY_WEBSITE, specialValue, R.string.company_website_label);
            actions.add(action);
        }
        specialValue = contact.getCompanyPhoneLandline();
        if (!StringUtils.isNullOrEmpty(specialValue)) {
            Action action = new Action(WysiwygFieldType.TEXT_COMPANY_PHONE_LANDLINE, specialValue,
                    R.string.company_phone_landline_label);
            actions.add(action);
        }
        specialValue = contact.getCompanyPhoneMobile();
        if (!StringUtils.isNullOrEmpty(specialValue)) {
            Action action = new Action(WysiwygFieldType.TEXT_COMPANY_PHONE_MOBILE, specialValue, R.string.company_phone_mobile_label);
            actions.add(action);
        }
        specialValue = contact.getCompanyEmail();
        if (!StringUtils.isNullOrEmpty(specialValue)) {
            Action action = new Action(WysiwygFieldType.TEXT_COMPANY_EMAIL, specialValue, R.string.company_email_label);
            actions.add(action);
        }

        specialValue = contact.getUserPhoneLandline();
        if (!StringUtils.isNullOrEmpty(specialValue)) {
            Action action = new Action(WysiwygFieldType.TEXT_USER_PHONE_LANDLINE, specialValue,
                    R.string.user_phone_landline_label);
            actions.add(action);
        }
        specialValue = contact.getUserPhoneMobile();
        if (!StringUtils.isNullOrEmpty(specialValue)) {
            Action action = new Action(WysiwygFieldType.TEXT_USER_PHONE_MOBILE, specialValue, R.string.user_phone_mobile_label);
            actions.add(action);
        }

        specialValue = contact.getUserEmail();
        if (!StringUtils.isNullOrEmpty(specialValue)) {
            Action action = new Action(WysiwygFieldType.TEXT_USER_EMAIL, specialValue, R.string.user_email_label);
            actions.add(action);
        }

        String facebookPrefix = context.getString(R.string.facebook_prefix);
        specialValue = contact.getFacebook();
        if (!StringUtils.isNullOrEmpty(specialValue) && !(specialValue.equals(facebookPrefix)) &&
                !(specialValue.equals(facebookPrefix.replace("http://", "")))) {
            Action action = new Action(WysiwygFieldType.IMAGE_FACEBOOK, specialValue, R.string.facebook_label);
            actions.add(action);
        }
        String twitterPrefix = context.getString(R.string.twitter_prefix);
        specialValue = contact.getTwitter();
        if (!StringUtils.isNullOrEmpty(specialValue) && !(specialValue.equals(twitterPrefix)) &&
                !(specialValue.equals(twitterPrefix.replace("http://", "")))) {
            Action action = new Action(WysiwygFieldType.IMAGE_TWITTER, specialValue, R.string.twitter_label);
            actions.add(action);
        }
        String youtubePrefix = context.getString(R.string.youtube_prefix);
        specialValue = contact.getYoutube();
        if (!StringUtils.isNullOrEmpty(specialValue) && !(specialValue.equals(youtubePrefix)) &&
                !(specialValue.equals(youtubePrefix.replace("http://", "")))) {
            Action action = new Action(WysiwygFieldType.IMAGE_YOUTUBE, specialValue, R.string.youtube_label);
            actions.add(action);
        }
        String googlePlusPrefix = context.getString(R.string.googleplus_prefix);
        specialValue = contact.getGooglePlus();
        if (!StringUtils.isNullOrEmpty(specialValue) && !(specialValue.equals(googlePlusPrefix)) &&
                !(specialValue.equals(googlePlusPrefix.replace("http://", "")))) {
            Action action = new Action(WysiwygFieldType.IMAGE_GOOGLE_PLUS, specialValue, R.string.google_plus_label);
            actions.add(action);
        }
        String linkedinPrefix = context.getString(R.string.linkedin_prefix);
        specialValue = contact.getLinkedIn();
        if (!StringUtils.isNullOrEmpty(specialValue) && !(specialValue.equals(linkedinPrefix)) &&
                !(specialValue.equals(linkedinPrefix.replace("http://", "")))) {
            Action action = new Action(WysiwygFieldType.IMAGE_LINKED_IN, specialValue, R.string.linkedin_label);
            actions.add(action);
        }
        // Skype has no prefix check, so any non-empty value gives an action.
        specialValue = contact.getSkype();
        if (!StringUtils.isNullOrEmpty(specialValue)) {
            Action action = new Action(WysiwygFieldType.IMAGE_SKYPE, specialValue, R.string.skype_label);
            actions.add(action);
        }

        // Logs the type and value of each action at info level before returning, which includes
        // phone numbers and addresses.
        for (Action action : actions) {
            Logger.i("action " + action.getFieldType().toString());
            Logger.i("text value " + action.getValue());
        }

        return actions;
    }

    /**
     * Holds one action for display. It has no setters, so its type, value and label stay as set by
     * the constructor.
     */
    static class Action {

        private WysiwygFieldType fieldType;
        private String value;
        private final int textLabelResId;

        Action(WysiwygFieldType type, String stringValue, int textLabelResId) {
            this.fieldType = type;
            this.value = stringValue;
            this.textLabelResId = textLabelResId;
        }

        public WysiwygFieldType getFieldType() {
            return fieldType;
        }

        public String getValue() {
            return value;
        }

        public int getTextLabelResId() {
            return textLabelResId;
        }
    }
}
