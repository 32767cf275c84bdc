/*
 * A vertical, centred LinearLayout that inflates its own children and exposes them as final fields
 * for the owning screen to fill.
 */
package ru.norlavia.android.app.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.norlavia.android.app.R;

/**
 * The plate a tab screen shows instead of its tabs while it has nothing to list: a picture, a
 * title, a text and an action button, which the screen fills.
 */
public class TeaserView extends LinearLayout {
    public final ImageView image;
    public final TextView title;
    public final TextView text;
    public final Button button;

    public TeaserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Attached to this view, so the lookups below search its own children; an id missing from
        // the layout leaves that field null.
        LayoutInflater.from(context).inflate(R.layout.view_teaser, this, true);
        image = findViewById(R.id.teaser_image);
        title = findViewById(R.id.teaser_title);
        text = findViewById(R.id.teaser_text);
        button = findViewById(R.id.teaser_button);
    }
}
