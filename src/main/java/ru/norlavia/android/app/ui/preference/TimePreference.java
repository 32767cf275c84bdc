/*
 * Edits a time of day in a dialog holding a 24-hour TimePicker, keeping hour and minute in fields
 * and storing them as one long packed by TimeUtils. onSetInitialValue unpacks the stored or
 * default value into the fields, and onBindDialogView copies them into the picker. onDialogClosed
 * reads the picker back, then packs and persists the result if the change listener accepts it. The
 * summary shows the fields as zero-padded HH:mm.
 */
package ru.norlavia.android.app.ui.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import androidx.annotation.Nullable;

import core.mobile.app.base.util.TimeUtils;

import java.util.Locale;

import ru.norlavia.android.app.R;

public class TimePreference extends DialogPreference {

    public int hour;
    public int minute;

    @Nullable
    public TimePicker timePicker;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TimePreference(Context context) {
        super(context);
        setupDialogLayout();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TimePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupDialogLayout();
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupDialogLayout();
    }

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupDialogLayout();
    }

    public final void setupDialogLayout() {
        setDialogLayoutResource(R.layout.view_time_picker);
    }

    @Override
    public CharSequence getSummary() {
        // Locale.US keeps the digits ASCII; hour 7 and minute 5 give "07:05".
        return String.format(Locale.US, "%02d", hour) + ":" + String.format(Locale.US, "%02d", minute);
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);
        if (timePicker != null) {
            timePicker.setIs24HourView(true);
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }
    }

    @Override
    public View onCreateDialogView() {
        // The root of R.layout.view_time_picker must be a TimePicker, or this cast throws. The
        // picker is kept for binding and for reading back on close.
        return timePicker = (TimePicker) super.onCreateDialogView();
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Only a positive close reads the picker; a cancel leaves hour, minute and the stored
        // value as they were.
        if (positiveResult && timePicker != null) {
            hour = timePicker.getCurrentHour();
            minute = timePicker.getCurrentMinute();

            long value = TimeUtils.packTime(hour, minute);
            // A false return vetoes storing and redrawing.
            if (callChangeListener(value)) {
                persistLong(value);
                notifyChanged();
            }
        }
    }

    @Override
    public Object onGetDefaultValue(TypedArray attributes, int index) {
        // XML defaults are read as an int, which onSetInitialValue then widens to a long.
        return attributes.getInteger(index, 0);
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // The persisted value is a long, while the default arrives as an Integer from
        // onGetDefaultValue, so it is cast before widening. The first two elements of the unpacked
        // array become hour and minute.
        long time = restoreValue
                ? getPersistedLong(defaultValue == null ? 0 : (int) defaultValue)
                : (int) defaultValue;
        int[] timeArray = TimeUtils.unpackTime(time);

        hour = timeArray[0];
        minute = timeArray[1];
        setSummary(getSummary());
    }
}
