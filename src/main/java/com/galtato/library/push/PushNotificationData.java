/*
 * Holds one parsed push notification as plain string fields plus three int button icon ids, filled
 * by setters and read back by getters, with display writing every field to the Android log. Fields
 * start null and icons start at -1, so an unset value can be told apart from one that was set.
 */
package com.galtato.library.push;

import android.util.Log;

class PushNotificationData {

    /**
     * Prepended to every display output so these lines can be found in the log whatever tag is
     * used.
     */
    private final String logPrefix = "PushNotificationData ";
    String msgId = null;
    String code = null;
    String title = null;
    String msg = null;
    String data = null;
    String portion = null;
    String orientation = null;
    String speed = null;
    /**
     * Kept as text; PushBundleHandler sets "true" or "false" here rather than a boolean.
     */
    String noDialog = null;
    String sound = null;
    /**
     * Holds the text as received from the aps badge key; PushBundleHandler puts "-1" here when aps
     * parsed without a badge.
     */
    String badge = null;
    String contentAvailable = null;
    String category = null;
    /**
     * Button titles stay null unless a non-empty title arrived for that button.
     */
    String btn1Title = null;
    String btn2Title = null;
    String btn3Title = null;
    /**
     * -1 means no icon name was given, 0 means a name that matched no drawable, and any other
     * value is a drawable resource id.
     */
    int icon1 = -1;
    int icon2 = -1;
    int icon3 = -1;

    PushNotificationData() {

    }

    public String getMsgId() {
        return msgId;
    }

    public void setIcon1(int icon1) {
        this.icon1 = icon1;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getCode() {
        return code;
    }

    public void setIcon2(int icon2) {
        this.icon2 = icon2;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon3(int icon3) {
        this.icon3 = icon3;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getPortion() {
        return portion;
    }

    public void setPortion(String portion) {
        this.portion = portion;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getNoDialog() {
        return noDialog;
    }

    public void setNoDialog(String noDialog) {
        this.noDialog = noDialog;
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getBtn1Title() {
        return btn1Title;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getBtn2Title() {
        return btn2Title;
    }

    public void setBtn1Title(String btn1Title) {
        this.btn1Title = btn1Title;
    }

    public String getBtn3Title() {
        return btn3Title;
    }

    public void setBtn2Title(String btn2Title) {
        this.btn2Title = btn2Title;
    }

    public int getIcon1() {
        return icon1;
    }

    public void setBtn3Title(String btn3Title) {
        this.btn3Title = btn3Title;
    }

    public int getIcon2() {
        return icon2;
    }

    public void setContentAvailable(String contentAvailable) {
        this.contentAvailable = contentAvailable;
    }

    public int getIcon3() {
        return icon3;
    }

    /**
     * Logs every field at info level under logTag, or under "GaltaTo" when logTag is null.
     */
    public void display(String logTag) {
        StringBuilder stringBuilder = new StringBuilder();
        // The whole text is built in one concatenation and appended once. Null fields print as
        // "null", and the button and icon labels have no space before their values.
        stringBuilder.append("displayMyData"
                + "\nMsgId " + msgId
                + "\nCode " + code
                + "\nTitle " + title
                + "\nMsg " + msg
                + "\nData " + data
                + "\nPortion " + portion
                + "\nOrientation " + orientation
                + "\nSpeed " + speed
                + "\nNoDialog " + noDialog
                + "\nSound " + sound
                + "\nBadge " + badge
                + "\nContent_Available " + contentAvailable
                + "\nCategory " + category
                + "\nBtn1Title" + btn1Title
                + "\nBtn2Title" + (btn2Title)
                + "\nBtn3Title" + btn3Title
                + "\nIcon_Btn1" + (icon1)
                + "\nIcon_Btn2" + icon2
                + "\nIcon_Btn3" + icon3);

        // Both branches log the same text; only the tag differs.
        if (logTag == null) Log.i("GaltaTo", logPrefix + stringBuilder.toString());
        else Log.i(logTag, logPrefix + stringBuilder.toString());
    }

    public String getContentAvailable() {
        return contentAvailable;
    }

    public String getCategory() {
        return category;
    }
}
