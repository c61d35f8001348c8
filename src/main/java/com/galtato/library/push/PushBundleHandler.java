/*
 * Turns an incoming push payload Bundle into a PushNotificationData record and stores it through
 * PushDataStore, but only when the payload's install id equals the one Util reports for this
 * device. handlePush does the install-id check and runs the store's open, save and close sequence.
 * fillFromBundle does all parsing, reading plain keys from the Bundle and JSON strings from "aps"
 * and "b1" to "b3". Button icon names become drawable resource ids of the host app's package.
 * Missing or malformed fields are left null or at defaults rather than failing the push.
 */
package com.galtato.library.push;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.galtato.library.core.Util;

import org.json.JSONException;
import org.json.JSONObject;

class PushBundleHandler extends BasePushHandler {

    public PushBundleHandler() {
    }

    /**
     * Looks the name up among the app package's drawable resources. Resources.getIdentifier
     * returns 0 when no such drawable exists, so a stored icon of 0 means a name was sent but not
     * found, unlike the -1 default, which means none was sent.
     */
    private int getDrawableResId(Context androidContext, String resourceName) {
        final String packageName = androidContext.getPackageName();
        return androidContext.getResources().getIdentifier(resourceName,
                "drawable", packageName);
    }

    /**
     * Copies the push fields into pushNotificationData. handlePush has already checked that the
     * push carries this device's install id.
     */
    private void fillFromBundle(Context androidContext, PushNotificationData pushNotificationData, Bundle bundle) {

        String newBadge = null;
        String newSound = null;
        String newTitle = null;
        String newMessage = null;
        String newContentAvailable = null;
        String newCategory = null;
        String newb1Title = "";
        String newb2Title = "";
        String newb3Title = "";

        String b1Icon = "";
        String b2Icon = "";
        String b3Icon = "";

        String installId = bundle.getString("installid");

        String code = bundle.getString("c");
        String messageId = bundle.getString("i");
        String dataStr = bundle.getString("d");
        String lengthStr = bundle.getString("l");

        int titleLength = 0;
        // A missing or non-numeric "l" leaves titleLength at 0, which later makes the whole alert
        // the message and gives no title from it.
        if (lengthStr != null) {
            try {
                titleLength = Integer.parseInt(lengthStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        String portion = bundle.getString("p");
        String orientation = bundle.getString("o");
        String speed = bundle.getString("s");
        String n_value = bundle.getString("n");
        String noDialog = "false";

        // An absent "n" and an empty "n" both give "false"; any non-empty value, even "0", gives
        // "true".
        if (n_value != null) {
            if (n_value.isEmpty()) {
                noDialog = "false";
            } else {
                noDialog = "true";
            }
        }

        final String aps = bundle.getString("aps");
        if (!TextUtils.isEmpty(aps)) {
            try {
                final JSONObject jsonObject = new JSONObject(aps);
                // A missing alert is caught here on its own, so badge, sound and the rest are
                // still read. If aps itself is not valid JSON, the outer catch skips all of them
                // and they stay null.
                try {
                    // The first titleLength characters of the alert are the title, the rest is the message
                    final String message = jsonObject.getString("alert");
                    if (message != null) {
                        newTitle = message.substring(0, Math.min(message.length(), titleLength));
                        // One character after the title is skipped as a separator. Example: alert
                        // "Hello World" with l=5 gives title "Hello", index 6, message "World".
                        // With l=0 the message is the whole alert; with l at or beyond the alert
                        // length the title is the whole alert and the message is empty.
                        int index = titleLength;
                        if (titleLength != 0 && titleLength != message.length()) {
                            index = titleLength + 1;
                        }
                        index = Math.min(index, message.length());
                        newMessage = message.substring(index, message.length());

                        // Empty parts become null so the "t" and "m" Bundle keys below can stand
                        // in for them.
                        if (newTitle != null && newTitle.isEmpty()) {
                            newTitle = null;
                        }
                        if (newMessage != null && newMessage.isEmpty()) {
                            newMessage = null;
                        }
                    }
                } catch (JSONException e) {
                }

                // "-1" is kept only when aps parsed but had no badge; without aps the badge stays
                // null.
                newBadge = "-1";
                try {
                    newBadge = jsonObject.getString("badge");
                } catch (JSONException e) {
                }

                try {
                    newContentAvailable = jsonObject.getString("content-available");
                } catch (JSONException e) {
                }

                try {
                    newCategory = jsonObject.getString("category");
                } catch (JSONException e) {
                }

                try {
                    newSound = jsonObject.getString("sound");
                } catch (JSONException e) {
                }
                // "DEFAULT" likewise applies only when aps parsed; no aps leaves sound null.
                if (newSound == null) {
                    newSound = "DEFAULT";
                }

            } catch (JSONException e) {
            }
        }

        // The plain "t" and "m" keys are used only where the alert gave nothing.
        if (newTitle == null) {
            newTitle = bundle.getString("t");
        }
        if (newMessage == null) {
            newMessage = bundle.getString("m");
        }

        // Each button payload is a JSON object with "t" for the title and "i" for a drawable name.
        // If "t" is read but "i" is missing, the exception leaves the title set and the icon
        // empty; a missing "t" leaves both empty. The same holds for b2 and b3.
        final String b1Bundle = bundle.getString("b1");
        if ((b1Bundle != null) && !TextUtils.isEmpty(b1Bundle)) {
            try {
                final JSONObject b1 = new JSONObject(b1Bundle);
                newb1Title = b1.getString("t");
                b1Icon = b1.getString("i");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        final String b2Bundle = bundle.getString("b2");
        if ((b2Bundle != null) && !TextUtils.isEmpty(b2Bundle)) {
            try {
                final JSONObject b2 = new JSONObject(b2Bundle);
                newb2Title = b2.getString("t");
                b2Icon = b2.getString("i");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        final String b3Bundle = bundle.getString("b3");
        if ((b3Bundle != null) && !TextUtils.isEmpty(b3Bundle)) {
            try {
                final JSONObject b3 = new JSONObject(b3Bundle);
                newb3Title = b3.getString("t");
                b3Icon = b3.getString("i");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        pushNotificationData.setMsgId(messageId);
        pushNotificationData.setCode(code);
        pushNotificationData.setTitle(newTitle);
        pushNotificationData.setMsg(newMessage);
        pushNotificationData.setData(dataStr);
        pushNotificationData.setPortion(portion);
        pushNotificationData.setOrientation(orientation);
        pushNotificationData.setSpeed(speed);
        pushNotificationData.setNoDialog(noDialog);
        pushNotificationData.setSound(newSound);
        pushNotificationData.setBadge(newBadge);
        pushNotificationData.setContentAvailable(newContentAvailable);
        pushNotificationData.setCategory(newCategory);


        // Empty titles and icons are not set, so buttons that were not sent keep the record's null
        // and -1 defaults.
        if (!newb1Title.isEmpty()) {
            pushNotificationData.setBtn1Title(newb1Title);
        }
        if (!newb2Title.isEmpty()) {
            pushNotificationData.setBtn2Title(newb2Title);
        }
        if (!newb3Title.isEmpty()) {
            pushNotificationData.setBtn3Title(newb3Title);
        }

        if (!b1Icon.isEmpty()) {
            pushNotificationData.setIcon1(getDrawableResId(androidContext, b1Icon));
        }
        if (!b2Icon.isEmpty()) {
            pushNotificationData.setIcon2(getDrawableResId(androidContext, b2Icon));
        }
        if (!b3Icon.isEmpty()) {
            pushNotificationData.setIcon3(getDrawableResId(androidContext, b3Icon));
        }

        final String logMessage = "code " + code +
                "\nTitleLength" + titleLength +
                "\nTitle " + newTitle +
                "\nMsg " + newMessage +
                "\nData " + dataStr +
                "\nPortion " + portion +
                "\nOrientation " + orientation +
                "\nSpeed " + speed +
                "\nInstallId " + installId +
                "\nN " + noDialog +
                "\nb1Title " + newb1Title +
                "\nb1Icon " + b1Icon +
                "\nb2Title " + newb2Title +
                "\nb2Icon " + b2Icon +
                "\nb3Title " + newb3Title +
                "\nb3Icon " + b3Icon +
                "\ncontent-available " + newContentAvailable +
                "\ncategory" + newCategory;
    }

    /**
     * Returns false without saving when the install id is missing or does not match this device.
     */
    public boolean handlePush(Context androidContext, Bundle bundle) {
        // Both ids must be present and equal; otherwise nothing is parsed or stored, and false
        // tells the caller the push was not for this install.
        final String installId = bundle.getString("installid");
        final String localInstallId = Util.getInstallId(androidContext);
        if (installId == null || localInstallId == null || !installId.equals(localInstallId)) return false;
        PushDataStore pushDataStore = PushDataStore.getInstance(androidContext);
        // The store is opened before the save and closed after it, once per push.
        pushDataStore.open();
        PushNotificationData pushNotificationData = new PushNotificationData();
        fillFromBundle(androidContext, pushNotificationData, bundle);
        pushDataStore.savePushData(pushNotificationData);
        pushDataStore.close();
        return true;
    }

}
