/*
 * Applies a font resource to a range of text, both when it is drawn and when it is measured.
 * Loaded typefaces sit in a static LRU cache keyed by resource ID and shared by every instance, so
 * spans for the same font do not reload it. A font that cannot be found is replaced by
 * Typeface.DEFAULT, and that default is cached under the same ID, so the failed load is not
 * retried while the entry stays cached.
 */
package com.assaabloy.stg.cliqconnect.main;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.Log;
import android.util.LruCache;

import androidx.annotation.FontRes;
import androidx.core.content.res.ResourcesCompat;

import com.assaabloy.stg.cliq.android.common.util.ContextProvider;

public class CustomTypefaceSpan extends MetricAffectingSpan
{
    private static final int LRU_CACHE_SIZE = 12;
    /**
     * Holds up to 12 fonts, counted by entries, because LruCache's default sizeOf gives each entry
     * a size of 1.
     */
    private static final LruCache<Integer, Typeface> TYPEFACE_LRU_CACHE = new LruCache<>(LRU_CACHE_SIZE);

    private final Typeface mTypeface;

    public CustomTypefaceSpan(@FontRes int fontResourceId)
    {
        Typeface typeface = TYPEFACE_LRU_CACHE.get(fontResourceId);
        if (typeface == null)
        {
            try
            {
                // Uses the application context, so a span can be built without an activity at
                // hand.
                typeface = ResourcesCompat.getFont(ContextProvider.getApplicationContext(),
                        fontResourceId);
            }
            catch (Resources.NotFoundException e)
            {
                Log.d("CustomTypefaceSpan", "Failed to load font, using default", e);
                typeface = Typeface.DEFAULT;
            }
            TYPEFACE_LRU_CACHE.put(fontResourceId, typeface);
        }
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint ds)
    {
        ds.setTypeface(mTypeface);
        // The OR keeps the paint's existing flags and adds subpixel text positioning.
        ds.setFlags(ds.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateMeasureState(TextPaint paint)
    {
        // Matches updateDrawState, so the measured widths agree with the drawn text.
        paint.setTypeface(mTypeface);
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
