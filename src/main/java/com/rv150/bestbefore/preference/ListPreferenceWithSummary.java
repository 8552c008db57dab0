package com.rv150.bestbefore.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

//Preference - ListPref with summary
public class ListPreferenceWithSummary extends ListPreference {
	public ListPreferenceWithSummary(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ListPreferenceWithSummary(Context context) {
		super(context);
	}
	/**
	 * The passed summary is ignored; the summary always shows the current entry's label, or
	 * nothing if the value matches no entry.
	 */
	@Override
	public void setSummary(CharSequence summary) {
		super.setSummary(getEntry());//based on value's entry, the summary is set.
	}
	@Override
	public void setValue(String value) {
		super.setValue(value);
		setSummary(value);
	}
}
