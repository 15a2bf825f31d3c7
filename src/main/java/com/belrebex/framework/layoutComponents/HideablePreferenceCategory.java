/*
 * Reads a native preference name from the category's XML attributes during construction and stores
 * the boolean returned by native code in hidden. Nothing in this class reads that flag afterwards.
 */
package com.belrebex.framework.layoutComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

import com.belrebex.tropico3demo.R;

/**
 * A category whose hidden flag comes from native code, looked up by a preference name read from
 * its XML attributes.
 */
public class HideablePreferenceCategory extends PreferenceCategory {

    public boolean hidden = false;

    public HideablePreferenceCategory(Context context) {
        this(context, null);
    }

    public HideablePreferenceCategory(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceCategoryStyle);
    }

    public HideablePreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The style passed down from the shorter constructors supplies defaults. The TypedArray is
        // recycled as soon as the name is read.
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.HideablePreferenceCategory, defStyle, 0);
        final String preferenceName = styledAttributes.getString(R.styleable.HideablePreferenceCategory_nativePreference);
        styledAttributes.recycle();

        hidden = nativeGetPreferenceBool(preferenceName);
    }

    /**
     * Implemented in a native library. It receives the name exactly as read, which is null when
     * the XML leaves the attribute out.
     */
    private static native boolean nativeGetPreferenceBool(String preferenceName);
}
