/*
 * Names the sixteen Roboto styles that RobotoFont maps to asset font files.
 */
package com.evririo.android.library.view;

public enum Roboto {
	BOLD,
	BOLD_CONDENSED,
	BOLD_CONDENSED_ITALIC,
	BOLD_ITALIC,
	BLACK,
	BLACK_ITALIC,
	CONDENSED,
	CONDENSED_ITALIC,
	LIGHT,
	LIGHT_ITALIC,
    MEDIUM,
    MEDIUM_ITALIC,
	THIN,
	THIN_ITALIC,
	ITALIC,
	REGULAR
}
