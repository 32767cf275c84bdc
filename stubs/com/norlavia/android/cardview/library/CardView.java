// Stand-in for the maker's card widget library (com.norlavia.android.cardview.library.CardView):
// rows of a list join into one card; only the enabled sides (the card's top and bottom edges)
// get their inset.
package com.norlavia.android.cardview.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {

    public static final int SIDE_INSET_DP = 8;

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnabledSides(boolean top, boolean bottom) {
        int inset = Math.round(SIDE_INSET_DP * getResources().getDisplayMetrics().density);
        setPadding(getPaddingLeft(), top ? inset : 0, getPaddingRight(), bottom ? inset : 0);
    }
}
