/*
 * Edits an integer setting in a dialog with a seek bar whose position is offset so the bar always
 * starts at zero. The bounds and a text suffix come from XML attributes, with defaults of 0, 100
 * and an empty suffix. onCreateDialogView finds the views, and onBindDialogView positions the bar
 * from value. onProgressChanged keeps the label in step, and onDialogClosed turns the bar position
 * back into value, persisting it when the change listener accepts it. The summary is always value
 * followed by the suffix.
 */
package ru.norlavia.android.app.ui.preference;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ru.norlavia.android.app.R;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    public int minValue;
    public int maxValue;
    public String suffix;

    public int value;

    @Nullable
    public TextView valueText;

    @Nullable
    public SeekBar seekBar;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SeekBarPreference(Context context) {
        super(context);
        readAttributes(context, null);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    /**
     * Every constructor runs this. Attributes absent from XML get the same defaults as the
     * no-attrs branch, and the TypedArray is recycled even if a read throws.
     */
    public final void readAttributes(Context context, @Nullable AttributeSet attrs) {
        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);

            try {
                minValue = attributes.getInteger(R.styleable.SeekBarPreference_min, 0);
                maxValue = attributes.getInteger(R.styleable.SeekBarPreference_max, 100);
                suffix = attributes.getString(R.styleable.SeekBarPreference_suffix);
                // getString returns null for an absent attribute, so the suffix becomes empty and
                // summaries never contain "null".
                if (suffix == null) {
                    suffix = "";
                }
            } finally {
                attributes.recycle();
            }
        } else {
            minValue = 0;
            maxValue = 100;
            suffix = "";
        }

        // Both branches reach this line, so every instance uses the same dialog layout.
        setDialogLayoutResource(R.layout.preference_dialog_seekbar);
    }

    @Override
    public CharSequence getSummary() {
        return value + suffix;
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        if (seekBar != null) {
            // The bar runs from 0 to maxValue - minValue, so positions are shifted by minValue.
            // With min 10, max 50 and value 30, the max is 40 and the progress is 20.
            seekBar.setMax(maxValue - minValue);
            seekBar.setProgress(value - minValue);
            // setProgress calls back only on a change, so the value text is filled here too.
            onProgressChanged(seekBar, seekBar.getProgress(), false);
        }
    }

    @Override
    public View onCreateDialogView() {
        View view = super.onCreateDialogView();
        valueText = (TextView) view.findViewById(R.id.value_text);
        seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);
        return view;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult && seekBar != null) {
            // This reverses the offset: progress 20 with min 10 gives 30.
            value = seekBar.getProgress() + minValue;

            // A false return from callChangeListener vetoes the change, so nothing is persisted or
            // redrawn.
            if (callChangeListener(value)) {
                persistInt(value);
                notifyChanged();
            }
        }
    }

    @Override
    public Object onGetDefaultValue(TypedArray attributes, int index) {
        // XML default values are read as integers, with 0 as the fallback.
        return attributes.getInteger(index, 0);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (valueText != null) {
            // The label shows the real value, not the bar position: progress 20 with min 10 and
            // suffix "%" reads "30%".
            valueText.setText(progress + minValue + suffix);
        }
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the stored int is read with the default, or 0 when there is none, as
        // fallback; otherwise the default itself is used. The summary is then refreshed from the
        // new value.
        value = restoreValue
                ? getPersistedInt(defaultValue == null ? 0 : (int) defaultValue)
                : (int) defaultValue;
        setSummary(getSummary());
    }

    /**
     * Touch start and stop need no handling here; only progress changes update the label.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
