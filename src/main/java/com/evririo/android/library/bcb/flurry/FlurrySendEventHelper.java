/*
 * Static entry points the UI calls to report screen views and clicks. Most methods map a UI-level
 * argument (a folder, a list position, a boolean setting, a contact) to the matching param object,
 * build a fresh FlurryScreenEvent or FlurryClickEvent and send it at once. No state is kept
 * between calls, so the methods can be called in any order. Position-based methods translate a
 * list index to an enum value and fall back to a default for indexes outside their switch.
 */
package com.evririo.android.library.bcb.flurry;

import com.evririo.android.library.bcb.flurry.params.AlwaysAskAboutAccountStateParam;
import com.evririo.android.library.bcb.flurry.params.BackgroundParam;
import com.evririo.android.library.bcb.flurry.params.CardCreateModeParam;
import com.evririo.android.library.bcb.flurry.params.CardDetailsSource;
import com.evririo.android.library.bcb.flurry.params.CardListTypeParam;
import com.evririo.android.library.bcb.flurry.params.CardTypeParam;
import com.evririo.android.library.bcb.flurry.params.ChannelTypeParam;
import com.evririo.android.library.bcb.flurry.params.CreateAccountSourceParam;
import com.evririo.android.library.bcb.flurry.params.CreateAccountTutorialPageParam;
import com.evririo.android.library.bcb.flurry.params.FontNameParam;
import com.evririo.android.library.bcb.flurry.params.NfcWriteModeParam;
import com.evririo.android.library.bcb.flurry.params.SelectedThemeParam;
import com.evririo.android.library.bcb.flurry.params.ShowCardOnIncomingCallStateParam;
import com.evririo.android.library.bcb.flurry.params.SortTypeParam;
import com.evririo.android.library.bcb.flurry.params.SyncCardOnWifiOnlyState;
import com.evririo.android.library.bcb.flurry.params.TemplateParam;
import com.evririo.android.library.bcb.flurry.params.base.FlurryBaseYesNoParam;
import com.evririo.android.library.log.Logger;

import mobi.valdalia.cloud.folders.model.BcbFoldersWrapper;
import mobi.valdalia.model.ContactWrapper;

public class FlurrySendEventHelper {

	/**
	 * The folder checks run in this order and the first true one picks the list type; if none is
	 * true, no event is sent. currentFolder must not be null, since it is dereferenced at once.
	 */
	public static void sendCardsListScreenEvent(BcbFoldersWrapper currentFolder) {
		if (currentFolder.isAllCardsFolder()) {
			FlurryScreenEvent event =
					new FlurryScreenEvent(FlurryScreenEvent.CARDS_LIST_SCREEN,
					                      new CardListTypeParam(CardListTypeParam.Value.ALL));
			event.send();
		} else if (currentFolder.isNewCardsFolder()) {
			FlurryScreenEvent event =
					new FlurryScreenEvent(FlurryScreenEvent.CARDS_LIST_SCREEN,
					                      new CardListTypeParam(CardListTypeParam.Value.NEW));
			event.send();
		} else if (currentFolder.isScannedCardsFolder()) {
			FlurryScreenEvent event =
					new FlurryScreenEvent(FlurryScreenEvent.CARDS_LIST_SCREEN,
					                      new CardListTypeParam(CardListTypeParam.Value.SCANNED));
			event.send();
		} else if (currentFolder.isWithoutOcrCardsFolder()) {
			FlurryScreenEvent event =
					new FlurryScreenEvent(FlurryScreenEvent.CARDS_LIST_SCREEN,
					                      new CardListTypeParam(
							                      CardListTypeParam.Value.WITHOUT_OCR));
			event.send();
		} else if (currentFolder.isCustomFolder()) {
			FlurryScreenEvent event =
					new FlurryScreenEvent(FlurryScreenEvent.CARDS_LIST_SCREEN,
					                      new CardListTypeParam(
							                      CardListTypeParam.Value.CUSTOM_FOLDER));
			event.send();
		}
	}

	/**
	 * Used when the caller already knows the list type, skipping the folder checks.
	 */
	public static void sendCardsListScreenEvent(CardListTypeParam.Value cardListType) {
		FlurryScreenEvent event =
				new FlurryScreenEvent(FlurryScreenEvent.CARDS_LIST_SCREEN,
				                      new CardListTypeParam(cardListType));
		event.send();
	}

	/**
	 * Parameterless events like this one reach the base class with an empty map and are logged by
	 * name only.
	 */
	public static void sendCardsListContextMenuView() {
		FlurryScreenEvent event =
				new FlurryScreenEvent(FlurryScreenEvent.CARDS_LIST_CONTEXT_MENU_VIEW);
		event.send();
	}

	public static void sendCardScanScreen() {
		FlurryScreenEvent event =
				new FlurryScreenEvent(FlurryScreenEvent.CARD_SCAN_SCREEN);
		event.send();
	}

	public static void sendCardScanQrCodeScreen() {
		FlurryScreenEvent event =
				new FlurryScreenEvent(FlurryScreenEvent.CARD_SCAN_QR_CODE_SCREEN);
		event.send();
	}

	public static void sendCardNfcWriteScreen(NfcWriteModeParam.Value mode) {
		FlurryScreenEvent event =
				new FlurryScreenEvent(FlurryScreenEvent.CARD_NFC_WRITE_SCREEN,
				                      new NfcWriteModeParam(mode));
		event.send();
	}

	public static void sendCardCreateTemplateScreen(CardCreateModeParam.Value mode) {
		FlurryScreenEvent event =
				new FlurryScreenEvent(FlurryScreenEvent.CARD_CREATE_TEMPLATE_SCREEN,
				                      new CardCreateModeParam(mode));
		event.send();
	}

	public static void sendCardCreateBackgroundScreen(CardCreateModeParam.Value mode) {
		FlurryScreenEvent event =
				new FlurryScreenEvent(FlurryScreenEvent.CARD_CREATE_BACKGROUND_SCREEN,
				                      new CardCreateModeParam(mode));
		event.send();
	}

	public static void sendCardCreateEditTextScreen(CardCreateModeParam.Value mode) {
		FlurryScreenEvent event =
				new FlurryScreenEvent(FlurryScreenEvent.CARD_CREATE_EDIT_TEXT_SCREEN,
				                      new CardCreateModeParam(mode));
		event.send();
	}

	/**
	 * A null template or background id is reported as 1. For example, templateId null and
	 * backgroundId 7 sends template 1 and background 7.
	 */
	public static void sendCardCreateEditGraphicScreen(CardCreateModeParam.Value mode,
	                                                   Long templateId, Long backgroundId) {
		FlurryScreenEvent event =
				new FlurryScreenEvent(FlurryScreenEvent.CARD_CREATE_EDIT_GRAPHIC_SCREEN,
				                      new CardCreateModeParam(mode),
				                      new TemplateParam(new TemplateParam.Value(templateId !=
				                                                                null
				                                                                ? templateId : 1l)),
				                      new BackgroundParam(new BackgroundParam.Value(
						                      backgroundId != null ? backgroundId : 1l)));
		event.send();
	}

	/**
	 * Card type precedence is owner first, then any contact with a Google contact id, then the one
	 * fixed card id, otherwise CONTACT_CARD. An owner that also has a Google id is still reported
	 * as MY_CARD.
	 */
	public static void sendCardDetailsScreen(ContactWrapper contactWrapper,
	                                         CardDetailsSource.Value source) {
		if (contactWrapper != null) {
			CardTypeParam.Value typeValue = CardTypeParam.Value.CONTACT_CARD;
			if (contactWrapper.isOwner()) {
				typeValue = CardTypeParam.Value.MY_CARD;
			} else if (contactWrapper.getGoogleContactId() != null) {
				typeValue = CardTypeParam.Value.IMPORTED_CARD;
			} else if (contactWrapper.getCardId().equals("j1omqati6hn-ypip7251srx1lhh1zbtzrmkg_1418572015876")) {
				typeValue = CardTypeParam.Value.EXAMPLE_CARD;
			}

			FlurryScreenEvent event =
					new FlurryScreenEvent(FlurryScreenEvent.CARD_DETAILS_SCREEN,
					                      new CardTypeParam(typeValue),
					                      new CardDetailsSource(source));

			event.send();
		} else {
			Logger.w("ContactWrapper is null");
		}

	}

	public static void sendCloudInfoScreen() {
		FlurryScreenEvent event =
				new FlurryScreenEvent(FlurryScreenEvent.CLOUD_INFO_SCREEN);
		event.send();
	}

	public static void sendCloudCreateAccountScreen(CreateAccountSourceParam.Value source) {
		FlurryScreenEvent event =
				new FlurryScreenEvent(FlurryScreenEvent.CLOUD_CREATE_ACCOUNT_SCREEN,
				                      new CreateAccountSourceParam(source));
		event.send();
	}

	public static void sendCloudMyAccountScreen() {
		FlurryScreenEvent event =
				new FlurryScreenEvent(FlurryScreenEvent.CLOUD_MY_ACCOUNT_SCREEN);
		event.send();
	}

	public static void sendCloudLoginScreen() {
		FlurryScreenEvent event =
				new FlurryScreenEvent(FlurryScreenEvent.CLOUD_LOGIN_SCREEN);
		event.send();
	}

	public static void sendImportContactsScreen() {
		FlurryScreenEvent event =
				new FlurryScreenEvent(FlurryScreenEvent.IMPORT_CONTACTS_SCREEN);
		event.send();
	}

	public static void sendSettingsScreen() {
		FlurryScreenEvent event =
				new FlurryScreenEvent(FlurryScreenEvent.SETTINGS_SCREEN);
		event.send();
	}

	public static void sendSettingsSelectThemeView() {
		FlurryScreenEvent event =
				new FlurryScreenEvent(FlurryScreenEvent.SETTINGS_SELECT_THEME_VIEW);
		event.send();
	}

	/**
	 * The tutorial page position travels as a parameter, so every page change becomes a separate
	 * screen event under the same name.
	 */
	public static void sendTutorialCreateAccountScreen(int position) {
		FlurryScreenEvent event =
				new FlurryScreenEvent(FlurryScreenEvent.CLOUD_CREATE_ACCOUNT_PAGE_SELECTED,
				                      new CreateAccountTutorialPageParam(
						                      new CreateAccountTutorialPageParam.Value(position)));
		event.send();
	}


	public static void sendCardsListSearchClick() {
		FlurryClickEvent event =
				new FlurryClickEvent(FlurryClickEvent.CARDS_LIST_SEARCH_CLICK);
		event.send();
	}

	/**
	 * Maps a sort menu index to a sort type, from 0 for first name through 5 for most used. Any
	 * other index, such as 6 or -1, keeps the FIRST_NAME default, so an unexpected index is still
	 * reported rather than dropped.
	 */
	public static void sendCardsListSortClick(int position) {
		SortTypeParam.Value value = SortTypeParam.Value.FIRST_NAME;

		switch (position) {
			case 0:
				value = SortTypeParam.Value.FIRST_NAME;
				break;
			case 1:
				value = SortTypeParam.Value.LAST_NAME;
				break;
			case 2:
				value = SortTypeParam.Value.COMPANY_NAME;
				break;
			case 3:
				value = SortTypeParam.Value.ADDED_RECENTLY;
				break;
			case 4:
				value = SortTypeParam.Value.USED_RECENTLY;
				break;
			case 5:
				value = SortTypeParam.Value.MOST_USED;
				break;
		}
		FlurryClickEvent event =
				new FlurryClickEvent(FlurryClickEvent.CARDS_LIST_SORT_CLICK,
				                     new SortTypeParam(value));
		event.send();
	}

	public static void sendCardListSyncClick() {
		FlurryClickEvent event =
				new FlurryClickEvent(FlurryClickEvent.CARDS_LIST_SYNC_CLICK);
		event.send();
	}

	public static void sendCardScanSaveScannedCardClick() {
		FlurryClickEvent event =
				new FlurryClickEvent(FlurryClickEvent.CARD_SCAN_SAVE_SCANNED_CARD_CLICK);
		event.send();
	}

	/**
	 * Uses the same card type precedence as sendCardDetailsScreen. A null contact sends nothing
	 * and, unlike that method, logs nothing.
	 */
	public static void sendCardDetailsDeleteCard(ContactWrapper contactWrapper) {
		if (contactWrapper != null) {
			CardTypeParam.Value typeValue = CardTypeParam.Value.CONTACT_CARD;
			if (contactWrapper.isOwner()) {
				typeValue = CardTypeParam.Value.MY_CARD;
			} else if (contactWrapper.getGoogleContactId() != null) {
				typeValue = CardTypeParam.Value.IMPORTED_CARD;
			} else if (contactWrapper.getCardId().equals("j1omqati6hn-ypip7251srx1lhh1zbtzrmkg_1418572015876")) {
				typeValue = CardTypeParam.Value.EXAMPLE_CARD;
			}

			FlurryClickEvent event =
					new FlurryClickEvent(FlurryClickEvent.CARD_DETAILS_DELETE_CARD,
					                     new CardTypeParam(typeValue));
			event.send();
		}
	}

	/**
	 * The share channel is the event's only parameter and is passed through unchanged.
	 */
	public static void sendCardDetailsShareCardClick(ChannelTypeParam.Value channel) {
		FlurryClickEvent event =
				new FlurryClickEvent(FlurryClickEvent.CARD_DETAILS_SHARE_CARD_CLICK,
				                     new ChannelTypeParam(channel));
		event.send();
	}

	public static void sendCardDetailsInteractiveElementClick() {
		FlurryClickEvent event =
				new FlurryClickEvent(FlurryClickEvent.CARD_DETAILS_INTERACTIVE_ELEMENT_CLICK);
		event.send();
	}

	public static void sendCardDetailsFlipEventClick() {
		FlurryClickEvent event =
				new FlurryClickEvent(FlurryClickEvent.CARD_DETAILS_FLIP_EVENT);
		event.send();
	}

	public static void sendCardCreateSaveClick() {
		FlurryClickEvent event =
				new FlurryClickEvent(FlurryClickEvent.CARD_CREATE_SAVE_CLICK);
		event.send();
	}

	/**
	 * The border toggle becomes one of two separate event names, so the new state is carried by
	 * the name rather than by a parameter.
	 */
	public static void sendCardCreateWysiwygFrameVisibility(boolean visible) {
		if (visible) {
			sendCardCreateShowBorderClick();
		} else {
			sendCardCreateHideBorderClick();
		}
	}

	private static void sendCardCreateHideBorderClick() {
		FlurryClickEvent event =
				new FlurryClickEvent(FlurryClickEvent.CARD_CREATE_HIDE_BORDER_CLICK);
		event.send();
	}

	private static void sendCardCreateShowBorderClick() {
		FlurryClickEvent event =
				new FlurryClickEvent(FlurryClickEvent.CARD_CREATE_SHOW_BORDER_CLICK);
		event.send();
	}

	public static void sendCardCreateSelectBackgroundColorClick() {
		FlurryClickEvent event =
				new FlurryClickEvent(FlurryClickEvent.CARD_CREATE_SELECT_BACKGROUND_COLOR_CLICK);
		event.send();
	}

	public static void sendCardCreateSelectBackgroundImageClick() {
		FlurryClickEvent event =
				new FlurryClickEvent(FlurryClickEvent.CARD_CREATE_SELECT_BACKGROUND_IMAGE_CLICK);
		event.send();
	}

	public static void sendCardCreateFlipClick() {
		FlurryClickEvent event =
				new FlurryClickEvent(FlurryClickEvent.CARD_CREATE_FLIP_CLICK);
		event.send();
	}

	/**
	 * Indexes 0 to 8 map to fonts in case order; for example, 4 gives RACING_SANS_ONE. Any other
	 * index reports the ROBOTO default.
	 */
	public static void sendCardCreateFontClick(int position) {
		FontNameParam.Value value = FontNameParam.Value.ROBOTO;

		switch (position) {
			case 0:
				value = FontNameParam.Value.ROBOTO;
				break;
			case 1:
				value = FontNameParam.Value.CANTATA_ONE;
				break;
			case 2:
				value = FontNameParam.Value.GREAT_VIBES;
				break;
			case 3:
				value = FontNameParam.Value.JACQUES_FRANCOIS_SHADOW;
				break;
			case 4:
				value = FontNameParam.Value.RACING_SANS_ONE;
				break;
			case 5:
				value = FontNameParam.Value.RADLEY;
				break;
			case 6:
				value = FontNameParam.Value.OPEN_SANS;
				break;
			case 7:
				value = FontNameParam.Value.LATO;
				break;
			case 8:
				value = FontNameParam.Value.UBUNTU;
				break;
		}

		FlurryClickEvent event =
				new FlurryClickEvent(FlurryClickEvent.CARD_CREATE_FONT_CLICK,
				                     new FontNameParam(value));
		event.send();
	}

	public static void sendCloudMyAccountCreatepersonalAccountClick() {
		FlurryClickEvent event =
				new FlurryClickEvent(
						FlurryClickEvent.CLOUD_MY_ACCOUNT_CREATE_PERSONAL_ACCOUNT_CLICK);
		event.send();
	}

	public static void sendImportContactsClick() {
		FlurryClickEvent event =
				new FlurryClickEvent(FlurryClickEvent.IMPORT_CONTACTS_CLICK);
		event.send();
	}

	/**
	 * The boolean is wrapped in a FlurryBaseYesNoParam.Value and sent as the click's parameter.
	 * The next two settings methods follow the same pattern with their own param types.
	 */
	public static void sendSettingsShowCardOnIncomingCallClick(
			boolean showCardOnIncomingCallState) {
		FlurryClickEvent event =
				new FlurryClickEvent(FlurryClickEvent.SETTINGS_SHOW_CARD_ON_INCOMING_CALL_CLICK,
				                     new ShowCardOnIncomingCallStateParam(
						                     new FlurryBaseYesNoParam.Value(
								                     showCardOnIncomingCallState)));
		event.send();
	}

	public static void sendSettingsSyncCardOnWifiOnlyClick(boolean syncCardOnWifiOnlyState) {
		FlurryClickEvent event =
				new FlurryClickEvent(FlurryClickEvent.SETTINGS_SYNC_CARD_ON_WIFI_ONLY_CLICK,
				                     new SyncCardOnWifiOnlyState(
						                     new FlurryBaseYesNoParam.Value(
								                     syncCardOnWifiOnlyState)));
		event.send();
	}

	public static void sendSettingsAlwaysAskAboutSyncAccountClick(
			boolean alwaysAskAboutAccountState) {
		FlurryClickEvent event =
				new FlurryClickEvent(
						FlurryClickEvent.SETTINGS_ALWAYS_ASK_ABOUT_SYNC_ACCOUNT_CLICK,
						new AlwaysAskAboutAccountStateParam(
								new FlurryBaseYesNoParam.Value(alwaysAskAboutAccountState)));
		event.send();
	}

	/**
	 * Theme indexes 0 to 4 map to BLUE, BROWN, RED, ECRU and GREY; for example, 3 gives ECRU. Any
	 * other index reports the BLUE default.
	 */
	public static void sendSettingsSelectThemeClick(int position) {
		SelectedThemeParam.Value value = SelectedThemeParam.Value.BLUE;

		switch (position) {
			case 0:
				value = SelectedThemeParam.Value.BLUE;
				break;
			case 1:
				value = SelectedThemeParam.Value.BROWN;
				break;
			case 2:
				value = SelectedThemeParam.Value.RED;
				break;
			case 3:
				value = SelectedThemeParam.Value.ECRU;
				break;
			case 4:
				value = SelectedThemeParam.Value.GREY;
				break;
		}
		FlurryClickEvent event =
				new FlurryClickEvent(FlurryClickEvent.SETTINGS_SELECT_THEME_CLICK,
				                     new SelectedThemeParam(value));
		event.send();

	}
}
