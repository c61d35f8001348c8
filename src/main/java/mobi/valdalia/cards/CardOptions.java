/*
 * Lists the actions offered for a card, each paired with the string resource shown as its title.
 */
package mobi.valdalia.cards;

import mobi.valdalia.R;

public enum CardOptions
{
	SAVE_ON_NFC_TAG (R.string.bcb_cloud_save_on_nfc),
	SAVE_TO_CARD_HOLDER (R.string.save_to_card_holder),
	EDIT (R.string.card_option_edit),
	DELETE (R.string.card_option_delete);

	private int optionTitleResId;

	CardOptions(int optionTitleResId)
	{
		this.optionTitleResId = optionTitleResId;
	}

	public int getOptionTitleResId()
	{
		return optionTitleResId;
	}
}
