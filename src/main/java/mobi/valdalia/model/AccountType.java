package mobi.valdalia.model;

import mobi.valdalia.R;

public enum AccountType {
    GOOGLE(R.drawable.ic_google_logo,
           R.drawable.bcb_google_placeholder,
           "GOOGLE"),
    FACEBOOK(R.drawable.ic_facebook_logo,
            R.drawable.bcb_facebook_placeholder,
            "FACEBOOK"),
    LINKED_IN(R.drawable.ic_linked_in_logo,
            R.drawable.bcb_linkedin_placeholder,
            "LINKEDIN");

    private int logoResId;
    private int placeholderResId;
    private String paramName;

    AccountType(int logoResId, int placeholderResId, String paramName){
        this.logoResId = logoResId;
        this.placeholderResId = placeholderResId;
        this.paramName = paramName;
    }

    public int getLogoResId() {
        return logoResId;
    }

    public int getPlaceholderResId() {
        return placeholderResId;
    }

    /**
     * For LINKED_IN this string is "LINKEDIN", with no underscore, so it differs from name().
     */
    public String getParamName(){
        return paramName;
    }
}
