/*
 * Preference category header whose summary text may span several lines instead of one.
 */
package com.sysator.androidp.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

public class LongSummaryPreferenceCategory extends PreferenceCategory {
    public LongSummaryPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LongSummaryPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View summary = holder.findViewById(android.R.id.summary);
        // findViewById can return null or a view that is not text; the instanceof test covers
        // both, and only a TextView has single-line mode turned off so a long summary wraps.
        if (summary instanceof TextView) {
            ((TextView)summary).setSingleLine(false);
        }
    }
}
