/*
 * Resolves the typeface named by a view's TypefaceView attribute and caches each loaded typeface
 * by asset path, so only the first request for a path reads assets.
 */
package com.evririo.android.library.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

import mobi.valdalia.R;

public class TypefaceHelper {

    private static Map<String, Typeface> typefaceMap;

    private TypefaceHelper() {
    }

    /**
     * Returns null when attrs is null; otherwise it loads, through the cache, the asset path from
     * the attribute, or "appfonts/lr.ttf" when the attribute is unset.
     */
    @Nullable
    public static Typeface getTypeface(Context context, @Nullable AttributeSet attrs) {
        if (typefaceMap == null) {
            typefaceMap = new HashMap<>();
        }
        Typeface typeface = null;
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TypefaceView);
            if (array != null) {
                // Index 0 is the first attribute of the TypefaceView styleable.
                String typefaceAssetPath = array.getString(0);
                if (typefaceAssetPath != null) {
                    typeface = getTypeface(context, typefaceAssetPath);
                } else {
                    typeface = getTypeface(context, "appfonts/lr.ttf");
                }
                array.recycle();
            }
        }
        return typeface;
    }

    private static Typeface getTypeface(Context context, String typefaceAssetPath) {
        Typeface typeface;
        if (typefaceMap.containsKey(typefaceAssetPath)) {
            typeface = typefaceMap.get(typefaceAssetPath);
        } else {
            AssetManager assets = context.getAssets();
            // If createFromAsset throws, nothing is cached and the next call tries again.
            typeface = Typeface.createFromAsset(assets, typefaceAssetPath);
            typefaceMap.put(typefaceAssetPath, typeface);
        }
        return typeface;
    }
}
