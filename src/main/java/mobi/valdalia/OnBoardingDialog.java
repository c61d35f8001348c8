/*
 * Pairs each onboarding dialog kind with the string resource ids for its title and message, read
 * through the two getters.
 */
package mobi.valdalia;

public enum OnBoardingDialog {

    FIRST_CARD_CREATE(R.string.onboard_title_create_card, R.string.onboard_message_create_card),
    FIRST_CARD_EDIT(R.string.onboard_title_edit_card, R.string.onboard_message_edit_card),
    /**
     * DEFAULT carries 0 for both ids, which Android treats as no resource.
     */
    DEFAULT(0, 0),
    ;


    private final int titleResId;
    private final int messageResId;

    private OnBoardingDialog(final int titleResId, final int messageResId) {
        this.titleResId = titleResId;
        this.messageResId = messageResId;
    }


    public int getTitleResId() {
        return titleResId;
    }


    public int getMessageResId() {
        return messageResId;
    }

}
