/*
 * Lets the user pick a time of day in a dialog and stores it as the integers "fifth_hour" and
 * "fifth_minute", with 17:00 as the default. onBindDialogView loads these into the picker and
 * keeps the picker in a field that onDialogClosed reads back, so binding must come first. On
 * confirm both integers are saved, and the change listener is then offered the time as "H:MM"
 * text.
 */
package com.rv150.bestbefore.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.rv150.bestbefore.R;

public class TimePreference5 extends DialogPreference {

    /**
     * Null until onBindDialogView runs; formatTime returns null in that case.
     */
    private TimePicker picker = null;

    public TimePreference5(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);
        setPersistent(false);
    }


    @Override
    public void onBindDialogView(View v) {
        super.onBindDialogView(v);

        picker = v.findViewById(R.id.pref_time_picker);
        picker.setCurrentHour(getSharedPreferences().getInt("fifth_hour",17));
        picker.setCurrentMinute(getSharedPreferences().getInt("fifth_minute",0));

        picker.setIs24HourView(DateFormat.is24HourFormat(picker.getContext()));

    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {

            // Clearing focus commits any value still being typed into the picker before it is
            // read.
            picker.clearFocus();
            int hour = picker.getCurrentHour();
            int minute = picker.getCurrentMinute();

            SharedPreferences.Editor editor = getEditor();
            editor.putInt("fifth_hour", hour);
            editor.putInt("fifth_minute",minute);
            editor.apply();

            // Example: 9 hours, 5 minutes gives "9:05"; minutes below 10 get a leading "0".
            if (callChangeListener(formatTime())) {
                persistString(formatTime());
            }
        }
    }

    private String formatTime() {

        if (picker == null) { return  null; }
        String time= picker.getCurrentHour()+":"+picker.getCurrentMinute();
        // Hours are not padded: 7 hours and 30 minutes gives "7:30", while 17 and 0 gives "17:00".
        if (picker.getCurrentMinute()<10) {
            time=picker.getCurrentHour()+":0"+picker.getCurrentMinute();
        }

        return time;
    }

}
