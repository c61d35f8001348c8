/*
 * Hosts one WysiwygFragment in a full-screen frame, built from intent extras written by one of the
 * two prepareIntent methods. With template, background and contact present it passes the account
 * id and the caller's mode; with only a contact it passes true as the second argument whatever the
 * mode extra says. Back presses go first to the fragment: an open menu is closed, otherwise the
 * fragment handles it, and the default behaviour runs only when no fragment is found.
 */
package com.evririo.internal.wysiwyg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evririo.android.library.app.BaseFragmentActivity;
import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.log.Logger;

import mobi.valdalia.R;
import mobi.valdalia.model.CardBackgroundWrapper;
import mobi.valdalia.model.CardTemplateWrapper;
import mobi.valdalia.model.ContactWrapper;

public class WysiwygActivity extends BaseFragmentActivity {

	private static final String FRAGMENT_TAG = "wysiwyg_fragment_tag";

	public static Intent prepareIntent(final CardTemplateWrapper cardTemplate,
			final CardBackgroundWrapper cardBackground,
			final ContactWrapper contact, final Context context,
			final boolean editMode) {
		final Intent intent = new Intent(context, WysiwygActivity.class);
		intent.putExtra("cardTemplate", cardTemplate);
		intent.putExtra("cardBackground", cardBackground);
		intent.putExtra("contact", contact);
		// Reading the account id here means a null contact throws before the intent is built.
		intent.putExtra("accountId", contact.getAccountId());
		intent.putExtra("mode", editMode);
		return intent;
	}

	public static Intent prepareIntent(final ContactWrapper contact,
			final Context context, final boolean editMode) {
		final Intent intent = new Intent(context, WysiwygActivity.class);
		intent.putExtra("contact", contact);
		// Sets no template, background or account extras, so displayFragment takes the
		// contact-only branch.
		intent.putExtra("mode", editMode);
		return intent;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame);
		BcbApplication.getNewBusinessCardsDirectory(this.getApplicationContext());

		// Only on first creation; after recreation the fragment manager restores the existing
		// fragment under the same tag, and adding it again would stack a second one.
		if (savedInstanceState == null) {
			displayFragmentOrShowSqlError();
		}
	}

	@Override
	protected void displayFragment() {
		CardTemplateWrapper cardTemplate = (CardTemplateWrapper) getIntent()
				.getSerializableExtra("cardTemplate");
		CardBackgroundWrapper cardBackground = (CardBackgroundWrapper) getIntent()
				.getSerializableExtra("cardBackground");
		ContactWrapper contact = (ContactWrapper) getIntent()
				.getSerializableExtra("contact");
		// Null when the intent came from the contact-only prepareIntent; it is used only in the
		// full branch.
		Long accountId = (Long)getIntent()
				.getSerializableExtra("accountId");
		// False when the extra is missing; the contact-only branch ignores it.
		boolean editMode = getIntent().getBooleanExtra("mode", false);

		WysiwygFragment wysiwygFragment = null;
		if (cardTemplate != null && cardBackground != null && contact != null) {
			Logger.i("1accountId = " + accountId);
			wysiwygFragment = WysiwygFragment.newInstance(cardTemplate,
					cardBackground, contact, accountId, editMode);
		} else if (contact != null) {
			wysiwygFragment = WysiwygFragment.newInstance(contact, true);
		}

		// With no contact extra nothing is added and the frame stays empty.
		if (wysiwygFragment != null)
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.frame, wysiwygFragment, FRAGMENT_TAG)
					.commit();
	}

	@Override
	protected int getBcbTheme() {
		// Blue is kept for every theme value except DARK, which switches to brown.
		int bcbTheme = R.style.Bcb_Theme_Blue_NoActionBar_Fullscreen;
		switch (PropertiesManager.getBcbTheme(this.getApplicationContext())) {
			case DARK:
				bcbTheme = R.style.Bcb_Theme_Brown_NoActionBar_Fullscreen;
				break;
			default:
				break;
		}

		return bcbTheme;
	}

	@Override
	public void onBackPressed() {
		WysiwygFragment fragment = (WysiwygFragment) getSupportFragmentManager()
				.findFragmentByTag(FRAGMENT_TAG);

		// menu is opened, hide it
		if (fragment != null && fragment.menuOpened()) {
			fragment.hideMenu();
			return;
		} // fragment isn't null so pass action back to the fragment to decide
			// what to do
		else if (fragment != null) {
			fragment.onBackPressed();
		} // execute default super method, nothing left to consume
		else
			super.onBackPressed();
	}

}
