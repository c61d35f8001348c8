/*
 * Lists the kinds of field a card can hold, each with a normal and a white drawable resource id.
 * getReference maps most constants to a fixed lowercase string and getFieldType maps those same
 * strings back, so the two round-trip for 25 of the 32 constants. IMAGE, TEXT, TEXT_WEBSITE,
 * TEXT_PHONE, LINE_VERTICAL, LINE_HORIZONTAL and NONE have no string: they give an empty reference
 * and cannot be recovered from one.
 */
package com.evririo.internal.wysiwyg;

import mobi.valdalia.R;

public enum WysiwygFieldType {

	/**
	 * Arguments are the normal icon then its white variant; several constants share one pair, so
	 * an icon alone does not identify the type.
	 */
	IMAGE(R.drawable.ic_wysiwyg_image, R.drawable.ic_wysiwyg_image_white),
	IMAGE_FACEBOOK(R.drawable.ic_icon_facebook, R.drawable.ic_icon_facebook_white),
	IMAGE_TWITTER(R.drawable.ic_icon_twitter, R.drawable.ic_icon_twitter_white),
	IMAGE_YOUTUBE(R.drawable.ic_icon_youtube, R.drawable.ic_icon_youtube_white),
	IMAGE_GOOGLE_PLUS(R.drawable.ic_icon_google, R.drawable.ic_icon_google_white),
	IMAGE_LINKED_IN(R.drawable.ic_icon_linkedin, R.drawable.ic_icon_linkedin_white),
	IMAGE_SKYPE(R.drawable.ic_icon_skype, R.drawable.ic_icon_skype_white),
	IMAGE_PLACE_ON_MAP(R.drawable.ic_icon_location, R.drawable.ic_icon_location_white),
	TEXT(R.drawable.ic_icon_text_field, R.drawable.ic_icon_text_field_white),
	TEXT_WEBSITE(R.drawable.ic_icon_website, R.drawable.ic_icon_website_white),
	TEXT_PHONE(R.drawable.ic_icon_phone_landline, R.drawable.ic_icon_phone_landline_white),
	TEXT_COMPANY_NAME(R.drawable.ic_icon_text_field, R.drawable.ic_icon_text_field_white),
	TEXT_COMPANY_ADDRESS(R.drawable.ic_icon_text_field, R.drawable.ic_icon_text_field_white),
	TEXT_COMPANY_CITY(R.drawable.ic_icon_text_field, R.drawable.ic_icon_text_field_white),
	TEXT_COMPANY_POSTCODE(R.drawable.ic_icon_text_field, R.drawable.ic_icon_text_field_white),
	TEXT_COMPANY_COUNTRY(R.drawable.ic_icon_text_field, R.drawable.ic_icon_text_field_white),
	TEXT_COMPANY_NIP(R.drawable.ic_icon_text_field, R.drawable.ic_icon_text_field_white),
	IMAGE_COMPANY_LOGO(R.drawable.ic_wysiwyg_image, R.drawable.ic_wysiwyg_image_white),
	TEXT_COMPANY_WEBSITE(R.drawable.ic_icon_website, R.drawable.ic_icon_website_white),
	TEXT_COMPANY_PHONE_LANDLINE(R.drawable.ic_icon_phone_landline, R.drawable.ic_icon_phone_landline_white),
	TEXT_COMPANY_PHONE_MOBILE(R.drawable.ic_icon_phone_mobile, R.drawable.ic_icon_phone_mobile_white),
	TEXT_COMPANY_EMAIL(R.drawable.ic_icon_email, R.drawable.ic_icon_email_white),
	TEXT_COMPANY_FAX(R.drawable.ic_icon_text_field, R.drawable.ic_icon_text_field_white),
	TEXT_USER_NAME_AND_SURNAME(R.drawable.ic_icon_text_field, R.drawable.ic_icon_text_field_white),
	TEXT_USER_CORPORATE_TITLE(R.drawable.ic_icon_text_field, R.drawable.ic_icon_text_field_white),
	IMAGE_USER_IMAGE(R.drawable.ic_icon_contact, R.drawable.ic_icon_contact_white),
	TEXT_USER_PHONE_LANDLINE(R.drawable.ic_icon_phone_landline, R.drawable.ic_icon_phone_landline_white),
	TEXT_USER_PHONE_MOBILE(R.drawable.ic_icon_phone_mobile, R.drawable.ic_icon_phone_mobile_white),
	TEXT_USER_EMAIL(R.drawable.ic_icon_email, R.drawable.ic_icon_email_white),
	LINE_VERTICAL(R.drawable.ic_icon_line_vertical, R.drawable.ic_icon_line_vertical_white),
	LINE_HORIZONTAL(R.drawable.ic_icon_line_horizontal, R.drawable.ic_icon_line_horizontal_white),

	/**
	 * 0 is not a valid Android resource id, so NONE has no icon to load and callers must handle it
	 * separately.
	 */
	NONE(0, 0);

	private int imageRes;
	private int whiteImageRes;

	/**
	 * The resource ids are set only here and never change afterwards.
	 */
	private WysiwygFieldType(int imageRes, int whiteImageRes) {
		this.imageRes = imageRes;
		this.whiteImageRes = whiteImageRes;
	}

	public int getImageRes() {
		return imageRes;
	}

	public int getWhiteImageRes() {
		return whiteImageRes;
	}

	/**
	 * Constants without a case keep the initial empty string, e.g. TEXT and NONE both return "".
	 */
	public String getReference() {
		String reference = "";
		// Adding a constant that needs a reference takes a case here and a matching branch in
		// getFieldType, or the round trip breaks for it.
		switch (this) {
 		case IMAGE_FACEBOOK:
 			reference = "facebook";
 		break;
    	case IMAGE_TWITTER:
    		reference = "twitter";
    	break;
    	case IMAGE_YOUTUBE:
    		reference = "youtube";
    	break;
    	case IMAGE_GOOGLE_PLUS:
    		reference = "google_plus";
    	break;
    	case IMAGE_LINKED_IN:
    		reference = "linked_in";
    	break;
    	case IMAGE_SKYPE:
    		reference = "skype";
    	break;
    	case IMAGE_PLACE_ON_MAP:
    		reference = "placeonmap";
    	break;
    	case IMAGE_COMPANY_LOGO:
    		reference = "company_logo";
    	break;   	
    	case TEXT_COMPANY_WEBSITE:
    		reference = "company_website";
    	break;
    	case TEXT_COMPANY_PHONE_LANDLINE:
    		reference = "company_phone_landline";
    	break;
    	case TEXT_COMPANY_PHONE_MOBILE:
    		reference = "company_phone_mobile";
    	break;
    	case TEXT_COMPANY_EMAIL:
    		reference = "company_email";
    	break;
    	case TEXT_COMPANY_FAX:
    		reference = "company_fax";
    	break;
    	case IMAGE_USER_IMAGE:
    		reference = "user_image";
    	break;
    	case TEXT_USER_NAME_AND_SURNAME:
    		reference = "user_name_and_surname";
    	break;
    	case TEXT_USER_CORPORATE_TITLE:
    		reference = "user_corporate_title";
    	break;
    	case TEXT_USER_PHONE_LANDLINE:
    		reference = "user_phone_landline";
    	break;
    	case TEXT_USER_PHONE_MOBILE:
    		reference = "user_phone_mobile";
    	break;
    	case TEXT_USER_EMAIL:
    		reference = "user_email";
    	break;
    	case TEXT_COMPANY_NAME:
    		reference = "company_name";
    	break;
    	case TEXT_COMPANY_ADDRESS:
    		reference = "company_address";
    	break;
    	case TEXT_COMPANY_CITY:
    		reference = "company_city";
    	break;
    	case TEXT_COMPANY_POSTCODE:
    		reference = "company_postcode";
    	break;
    	case TEXT_COMPANY_COUNTRY:
    		reference = "company_country";
    	break;
    	case TEXT_COMPANY_NIP:
    		reference = "company_nip";
    	break;
		}
		return reference;
	}

	/**
	 * Matches exactly and case-sensitively against the strings getReference produces; null, an
	 * empty string or any other text returns null rather than NONE, e.g. "company_name" gives
	 * TEXT_COMPANY_NAME but "Company_Name" gives null.
	 */
	public static WysiwygFieldType getFieldType(String reference) {
		WysiwygFieldType type = null;
		// Guards the equals calls, so a null reference simply yields null instead of throwing.
		if (reference != null) {
 		if(reference.equals("facebook")) {
 			type = IMAGE_FACEBOOK; 	 			
 		}
    	else if(reference.equals("twitter")) {
    		type = IMAGE_TWITTER;     		    	   					
    	}
    	else if(reference.equals("youtube")) {
    		type = IMAGE_YOUTUBE;
    	}
    	else if(reference.equals("google_plus")) {
    		type = IMAGE_GOOGLE_PLUS;
    	}
    	else if(reference.equals("linked_in")) {
    		type = IMAGE_LINKED_IN;
    	}
    	else if(reference.equals("skype")) {
    		type = IMAGE_SKYPE;
    	}
    	else if(reference.equals("placeonmap")) {
    		type = IMAGE_PLACE_ON_MAP;
    	}
    	else if(reference.equals("company_logo")) {
    		type = IMAGE_COMPANY_LOGO;
    	}   	
    	else if(reference.equals("company_website")) {
    		type = TEXT_COMPANY_WEBSITE;
    	}
    	else if(reference.equals("company_phone_landline")) {
    		type = TEXT_COMPANY_PHONE_LANDLINE;
    	}
    	else if(reference.equals("company_phone_mobile")) {
    		type = TEXT_COMPANY_PHONE_MOBILE;
    	}
    	else if(reference.equals("company_email")) {
    		type = TEXT_COMPANY_EMAIL;
    	}
    	else if(reference.equals("company_fax")) {
    		type = TEXT_COMPANY_FAX;
    	}
    	else if(reference.equals("user_image")) {
    		type = IMAGE_USER_IMAGE;
    	}
    	else if(reference.equals("user_name_and_surname")) {
    		type = TEXT_USER_NAME_AND_SURNAME;
    	}
    	else if(reference.equals("user_corporate_title")) {
    		type = TEXT_USER_CORPORATE_TITLE;
    	}
    	else if(reference.equals("user_phone_landline")) {
    		type = TEXT_USER_PHONE_LANDLINE;
    	}
    	else if(reference.equals("user_phone_mobile")) {
    		type = TEXT_USER_PHONE_MOBILE;
    	}
    	else if(reference.equals("user_email")) {
    		type = TEXT_USER_EMAIL;
    	}
    	else if(reference.equals("company_name")) {
    		type = TEXT_COMPANY_NAME;
    	}
    	else if(reference.equals("company_address")) {
    		type = TEXT_COMPANY_ADDRESS;
    	}
    	else if(reference.equals("company_city")) {
    		type = TEXT_COMPANY_CITY;
    	}
    	else if(reference.equals("company_postcode")) {
    		type = TEXT_COMPANY_POSTCODE;
    	}
    	else if(reference.equals("company_country")) {
    		type = TEXT_COMPANY_COUNTRY;
    	}
    	else if(reference.equals("company_nip")) {
    		type = TEXT_COMPANY_NIP;
    	}	
		}
		// Because an empty string matches no branch, getFieldType(NONE.getReference()) is null,
		// not NONE.
		return type;
	}	
	
}
