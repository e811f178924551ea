/*
 * Autocomplete text field whose suggestion filtering is allowed at any typed length; the three
 * constructors only forward their arguments to the AppCompat base class.
 */
package com.assaabloy.stg.cliqconnect.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/* Subclassing to display auto completion suggestions without requiring a minimum character limit*/
public class ZeroThresholdAutoCompleteTextView extends AppCompatAutoCompleteTextView
{
    public ZeroThresholdAutoCompleteTextView(Context context)
    {
        super(context);
    }

    public ZeroThresholdAutoCompleteTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ZeroThresholdAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean enoughToFilter()
    {
        // Always true, so the base class's length-versus-threshold check never blocks filtering,
        // even for empty text.
        return true;
    }
}
