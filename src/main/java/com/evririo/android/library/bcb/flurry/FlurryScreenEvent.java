/*
 * Event type for screens and views being shown. Its constants name each reported screen or view,
 * and like click events it is logged untimed.
 */
package com.evririo.android.library.bcb.flurry;

import com.evririo.android.library.bcb.flurry.params.base.FlurryBaseParam;

public class FlurryScreenEvent extends FlurryBaseEvent {

	/**
	 * Values equal their field names. CLOUD_CREATE_ACCOUNT_PAGE_SELECTED is used for tutorial page
	 * changes, with the page position sent as its parameter.
	 */
	public static final String CARDS_LIST_SCREEN                  = "CARDS_LIST_SCREEN";
	public static final String CARDS_LIST_CONTEXT_MENU_VIEW       = "CARDS_LIST_CONTEXT_MENU_VIEW";
	public static final String CARD_SCAN_SCREEN                   = "CARD_SCAN_SCREEN";
	public static final String CARD_SCAN_QR_CODE_SCREEN           = "CARD_SCAN_QR_CODE_SCREEN";
	public static final String CARD_NFC_WRITE_SCREEN              = "CARD_NFC_WRITE_SCREEN";
	public static final String CARD_CREATE_TEMPLATE_SCREEN        = "CARD_CREATE_TEMPLATE_SCREEN";
	public static final String CARD_CREATE_BACKGROUND_SCREEN      = "CARD_CREATE_BACKGROUND_SCREEN";
	public static final String CARD_CREATE_EDIT_TEXT_SCREEN       = "CARD_CREATE_EDIT_TEXT_SCREEN";
	public static final String CARD_CREATE_EDIT_GRAPHIC_SCREEN    = "CARD_CREATE_EDIT_GRAPHIC_SCREEN";
	public static final String CARD_DETAILS_SCREEN                = "CARD_DETAILS_SCREEN";
	public static final String CLOUD_INFO_SCREEN                  = "CLOUD_INFO_SCREEN";
	public static final String CLOUD_CREATE_ACCOUNT_SCREEN        = "CLOUD_CREATE_ACCOUNT_SCREEN";
	public static final String CLOUD_MY_ACCOUNT_SCREEN            = "CLOUD_MY_ACCOUNT_SCREEN";
	public static final String CLOUD_LOGIN_SCREEN                 = "CLOUD_LOGIN_SCREEN";
	public static final String IMPORT_CONTACTS_SCREEN             = "IMPORT_CONTACTS_SCREEN";
	public static final String SETTINGS_SCREEN                    = "SETTINGS_SCREEN";
	public static final String SETTINGS_SELECT_THEME_VIEW         = "SETTINGS_SELECT_THEME_VIEW";
	public static final String CLOUD_CREATE_ACCOUNT_PAGE_SELECTED = "CLOUD_CREATE_ACCOUNT_PAGE_SELECTED";

	private long startTime;

	public FlurryScreenEvent(String eventName, FlurryBaseParam... params) {
		super(eventName, params);
	}

	/**
	 * Final and always false, so screen events are logged once as plain events rather than as
	 * timed ones.
	 */
	@Override
	protected final boolean isTimed() {
		return false;
	}
}
