/*
 * Supplies the fonts bundled as assets. getFonts builds a static list of CustomFont entries once
 * from fixed asset file names and returns that same list on every later call. getTypeface loads a
 * typeface from assets and falls back to one fixed asset when loading fails. The cache field is
 * checked and filled without synchronization.
 */
package com.evririo.internal.wysiwyg;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.ArrayList;

import mobi.valdalia.view.FontAttributesView;

public class FontHelper {

    private static ArrayList<FontAttributesView.CustomFont> fonts;

    public static ArrayList<FontAttributesView.CustomFont> getFonts(Context context) {
        // The context is used only on the first call; later calls return the cached list whatever
        // context is passed.
        if (fonts == null) {
            fonts = new ArrayList<>();

            AssetManager am = context.getAssets();

            fonts.add(getCustomFont("Roboto.ttf", am));
            fonts.add(getCustomFont("Cantata One.ttf", am));
            fonts.add(getCustomFont("Great Vibes.ttf", am));
            fonts.add(getCustomFont("Jacques Francois Shadow.ttf", am));
            fonts.add(getCustomFont("Racing Sans One.ttf", am));
            fonts.add(getCustomFont("Radley.ttf", am));
            fonts.add(getCustomFont("OpenSans.ttf", am));
            fonts.add(getCustomFont("Lato.ttf", am));
            fonts.add(getCustomFont("Ubuntu.ttf", am));
        }

        return fonts;
    }


    public static Typeface getTypeface(AssetManager assets, String typefaceName) {
        // Stays null when both the requested asset and the fallback fail to load.
        Typeface typeface = null;
        try {
            typeface = Typeface.createFromAsset(assets, typefaceName);
        } catch (Exception e) {
            e.printStackTrace();
            try {
            typeface = Typeface.createFromAsset(assets, "Roboto.ttf");
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return typeface;
    }

    private static FontAttributesView.CustomFont getCustomFont(String typefaceName, AssetManager am) {
        // Drops the last four characters, the ".ttf" extension, so "Lato.ttf" becomes the display
        // name "Lato"; a name shorter than four characters would throw.
        String fontName = typefaceName.substring(0, typefaceName.length() -4);
        FontAttributesView.CustomFont customFont = new FontAttributesView.CustomFont(  getTypeface(am, typefaceName), fontName, typefaceName);
        return customFont;
    }
}
