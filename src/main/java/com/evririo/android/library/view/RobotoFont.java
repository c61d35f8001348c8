/*
 * Applies a Roboto style to a TextView from a static map of typefaces loaded from assets. The map
 * is built on the first setTypeface call and then shared by all later calls. A style whose file
 * fails to load is left out of the map, and a view asked for that style keeps its current
 * typeface.
 */
package com.evririo.android.library.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class RobotoFont {

	/**
	 * Null until the first setTypeface call with non-null arguments; holds at most one entry per
	 * Roboto value.
	 */
	private static Map<Roboto, Typeface> fonts;

	public static void setTypeface ( TextView view, Roboto font, Context context ) {

		// Null arguments make the call a no-op, before the map is ever built.
		if ( view == null || context == null || font == null )
		    return;

		if ( fonts == null )
			try {
				initalizeFontsMap ( context );
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure while building the map surfaces as an IllegalStateException, after
				// its stack trace is printed.
				throw new IllegalStateException ();
			}

		if ( fonts.containsKey ( font ) )
			view.setTypeface ( fonts.get ( font ) );
	}

	private static void initalizeFontsMap ( Context context ) throws Exception {

		fonts = new HashMap<Roboto, Typeface> ();

		AssetManager assets = context.getAssets();

		putTypeface ( assets, Roboto.BLACK, "Roboto-Black.ttf" );
		putTypeface ( assets, Roboto.BLACK_ITALIC, "Roboto-BlackItalic.ttf" );
		putTypeface ( assets, Roboto.BOLD, "Roboto-Bold.ttf" );
		putTypeface ( assets, Roboto.BOLD_CONDENSED, "Roboto-BoldCondensed.ttf" );
		putTypeface ( assets, Roboto.BOLD_CONDENSED_ITALIC, "Roboto-BoldCondensedItalic.ttf" );
		putTypeface ( assets, Roboto.BOLD_ITALIC, "Roboto-BoldItalic.ttf" );
		putTypeface ( assets, Roboto.CONDENSED, "Roboto-Condensed.ttf" );
		putTypeface ( assets, Roboto.CONDENSED_ITALIC, "Roboto-CondensedItalic.ttf" );
		putTypeface ( assets, Roboto.ITALIC, "Roboto-Italic.ttf" );
		putTypeface ( assets, Roboto.LIGHT, "Roboto-Light.ttf" );
		putTypeface ( assets, Roboto.LIGHT_ITALIC, "Roboto-LightItalic.ttf" );
		putTypeface ( assets, Roboto.MEDIUM, "Roboto-Medium.ttf" );
		putTypeface ( assets, Roboto.MEDIUM_ITALIC, "Roboto-MediumItalic.ttf" );
		putTypeface ( assets, Roboto.REGULAR, "Roboto-Regular.ttf" );
		putTypeface ( assets, Roboto.THIN, "Roboto-Thin.ttf" );
		putTypeface ( assets, Roboto.THIN_ITALIC, "Roboto-ThinItalic.ttf" );

	}

	/**
	 * Errors for one file are printed and swallowed so the other styles still load.
	 */
	private static void putTypeface ( AssetManager assets, Roboto font, String name ) {

		try {
			Typeface typface = Typeface.createFromAsset ( assets, name );
			if ( typface != null )
				fonts.put ( font, typface );
		} catch ( Exception e ) {
			e.printStackTrace();
		}

	}

}
