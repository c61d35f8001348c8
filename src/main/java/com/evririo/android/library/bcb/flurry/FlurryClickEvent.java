/*
 * Event type for user clicks and toggles. Its constants are the event names handed to the
 * constructor, and it is never logged as a timed event.
 */
package com.evririo.android.library.bcb.flurry;

import com.evririo.android.library.bcb.flurry.params.base.FlurryBaseParam;

public class FlurryClickEvent extends FlurryBaseEvent {

	/**
	 * Each constant's value equals its own field name, so the string reaching the analytics
	 * service is exactly the identifier used in code. FlurrySendEventHelper picks one of these per
	 * user action and pairs it with that action's parameter, if any.
	 */
	public static final String CARDS_LIST_SEARCH_CLICK                   = "CARDS_LIST_SEARCH_CLICK";
	public static final String CARDS_LIST_SORT_CLICK                     = "CARDS_LIST_SORT_CLICK";
	public static final String CARDS_LIST_SYNC_CLICK                     = "CARDS_LIST_SYNC_CLICK";
	public static final String CARD_SCAN_SAVE_SCANNED_CARD_CLICK         = "CARD_SCAN_SAVE_SCANNED_CARD_CLICK";
	public static final String CARD_DETAILS_DELETE_CARD                  = "CARD_DETAILS_DELETE_CARD";
	public static final String CARD_DETAILS_SHARE_CARD_CLICK             = "CARD_DETAILS_SHARE_CARD_CLICK";
	public static final String CARD_DETAILS_INTERACTIVE_ELEMENT_CLICK    = "CARD_DETAILS_INTERACTIVE_ELEMENT_CLICK";
	public static final String CARD_DETAILS_FLIP_EVENT                   = "CARD_DETAILS_FLIP_EVENT";
	public static final String CARD_CREATE_SAVE_CLICK                    = "CARD_CREATE_SAVE_CLICK";
	public static final String CARD_CREATE_SHOW_BORDER_CLICK             = "CARD_CREATE_SHOW_BORDER_CLICK";
	public static final String CARD_CREATE_HIDE_BORDER_CLICK             = "CARD_CREATE_HIDE_BORDER_CLICK";
	public static final String CARD_CREATE_SELECT_BACKGROUND_COLOR_CLICK = "CARD_CREATE_SELECT_BACKGROUND_COLOR_CLICK";
	public static final String CARD_CREATE_SELECT_BACKGROUND_IMAGE_CLICK = "CARD_CREATE_SELECT_BACKGROUND_IMAGE_CLICK";
	public static final String CARD_CREATE_FLIP_CLICK                    = "CARD_CREATE_FLIP_CLICK";
	public static final String CARD_CREATE_FONT_CLICK                    = "CARD_CREATE_FONT_CLICK";
	public static final String CLOUD_MY_ACCOUNT_CREATE_PERSONAL_ACCOUNT_CLICK = "CLOUD_MY_ACCOUNT_CREATE_PERSONAL_ACCOUNT_CLICK";
	public static final String IMPORT_CONTACTS_CLICK                     = "IMPORT_CONTACTS_CLICK";
	public static final String SETTINGS_SHOW_CARD_ON_INCOMING_CALL_CLICK = "SETTINGS_SHOW_CARD_ON_INCOMING_CALL_CLICK";
	public static final String SETTINGS_SYNC_CARD_ON_WIFI_ONLY_CLICK     = "SETTINGS_SYNC_CARD_ON_WIFI_ONLY_CLICK";
	public static final String SETTINGS_ALWAYS_ASK_ABOUT_SYNC_ACCOUNT_CLICK = "SETTINGS_ALWAYS_ASK_ABOUT_SYNC_ACCOUNT_CLICK";
	public static final String SETTINGS_SELECT_THEME_CLICK               = "SETTINGS_SELECT_THEME_CLICK";

	/**
	 * Params are forwarded unchanged to the base constructor, which turns them into the
	 * name-to-value map. Passing none gives an event that send() logs by name only.
	 */
	public FlurryClickEvent(String eventName, FlurryBaseParam... params) {
		super(eventName, params);
	}

	/**
	 * Declared final so no subclass can make click events timed: send() passes false for every
	 * instance of this type or its subclasses.
	 */
	@Override
	protected final boolean isTimed() {
		return false;
	}
}
