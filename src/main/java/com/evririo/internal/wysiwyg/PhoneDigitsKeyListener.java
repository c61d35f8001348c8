package com.evririo.internal.wysiwyg;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Accepts what a phone number is written with: digits, +, -, parentheses, / and spaces.
 */
public class PhoneDigitsKeyListener extends NumberKeyListener {

    private static final char[] ACCEPTED = "0123456789+-()/ ".toCharArray();

    @Override
    protected char[] getAcceptedChars() {
        return ACCEPTED;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_PHONE;
    }
}
