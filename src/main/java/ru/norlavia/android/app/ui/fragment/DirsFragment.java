/*
 * Shows a fixed list of directory entries (DirsItems.ITEMS) with a "last search" plate laid over
 * the screen. The plate goes into the list container's parent when the view is created, is removed
 * when the view is destroyed, and is filled on every resume from the search history. Each list row
 * either opens a web page built from its text or starts its own intent, trying a fallback intent
 * if no activity can handle the first. The nested item classes form a hierarchy, and the adapter
 * maps the exact class of each item to a view type, binds it with the matching holder, and sets
 * the card sides and padding from the row's neighbours.
 */
package ru.norlavia.android.app.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.norlavia.android.cardview.library.CardView;

import shared.mobile.core.app.data.search.LastSearch;
import shared.mobile.core.app.ui.dirs.DirsItems;
import shared.mobile.core.app.ui.list.adapter.BaseListAdapter;
import shared.mobile.core.app.ui.list.holder.dirs.DrawableItemHolder;
import shared.mobile.core.app.ui.list.holder.dirs.IntentItemHolder;
import shared.mobile.core.app.ui.list.holder.dirs.SpacerItemHolder;
import shared.mobile.core.app.ui.list.holder.dirs.TextItemHolder;
import shared.mobile.core.app.ui.navigation.AppServices;
import shared.mobile.core.app.ui.screen.ScreenUtils;
import shared.mobile.core.app.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.BaseListFragment;
import ru.norlavia.android.app.util.SysUtils;

public class DirsFragment extends BaseListFragment {

    public @Nullable ViewGroup parentContainer;
    public @Nullable View plateView;

    public final AppServices intentFactory = component.getAppServices();

    public static void logError(Exception exc) {
        final String tag = DirsFragment.class.getSimpleName();
        SysUtils.logError(tag, "Unable to to start activity", exc);
    }

    /**
     * The plate is added only when the parent is a CoordinatorLayout or FrameLayout; with any
     * other parent both fields stay null and the other plate methods do nothing.
     */
    public final void addPlate(ViewGroup container, LayoutInflater inflater) {
        final ViewParent parent = container.getParent();
        if (parent instanceof CoordinatorLayout || parent instanceof FrameLayout) {
            parentContainer = (ViewGroup) parent;
            // Inflated with attachToRoot false so that the layout params come from the parent,
            // then added by hand.
            plateView = inflater.inflate(R.layout.view_last_search_plate, parentContainer, false);

            // Starts hidden until showLastSearch finds a usable entry.
            plateView.setVisibility(View.GONE);
            parentContainer.addView(plateView);
        }
    }

    /**
     * Each onCreateView adds a new plate, so without this removal every recreated view would leave
     * another plate in the parent.
     */
    public final void removePlate() {
        if (parentContainer != null && plateView != null) {
            parentContainer.removeView(plateView);

            plateView = null;
            parentContainer = null;
        }
    }

    public final void showLastSearch() {
        if (plateView != null) {
            final LastSearch lastSearch = component.getSearchHistory().getLast();
            final String query = lastSearch.getUrl();
            final String title = lastSearch.getTitle();

            // The plate is shown only when the last search has both a URL and a title.
            if (StringUtils.isEmpty(query) || StringUtils.isEmpty(title)) {
                plateView.setVisibility(View.GONE);
                return;
            }

            final TextView message = plateView.findViewById(R.id.plate_message);
            message.setText(getString(R.string.message_last_search, title));

            final View action = plateView.findViewById(R.id.plate_action);
            // The listener captures this call's query and title, so each resume replaces it with
            // the latest entry.
            action.setOnClickListener(view -> {
                // The event value is always 1.
                tracker.sendEvent(R.string.ga_action_last_search_continue, (query + " " + title), 1L);

                final Intent intent = intentFactory.createWebIntent(query, "https://listings.example");
                startActivity(intent);
            });

            // Made visible only after the text and the listener are both set.
            plateView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = super.onCreateView(inflater, container, savedInstanceState);
        // Adds the plate to the container's parent rather than to the returned list view, so it
        // sits over the list.
        addPlate(container, inflater);
        return root;
    }

    @Override
    public void onDestroyView() {
        // The plate is removed before the superclass tears the view down.
        removePlate();
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The cast assumes every adapter item is a TextItem, which DirsAdapter ensures.
        final TextItem item = (TextItem) l.getItemAtPosition(position);
        if (item != null) {
            final String query = item.text;
            // Items built from text open a web page; items built from an intent have a null text
            // and go on to the intent branch.
            if (query != null) {
                try {
                    final Intent intent = intentFactory.createWebIntent(query, "https://listings.example");
                    startActivity(intent);
                    return;
                } catch (RuntimeException exc) {
                    // When building or starting the web intent fails, the error is logged and
                    // control falls through; text items have a null intent, so nothing else
                    // starts.
                    logError(exc);
                }
            }
        }

        if (item != null && item.intent != null) {
            try {
                startActivity(item.intent);
                return;
            } catch (ActivityNotFoundException exc) {
                // If there is no fallback intent, the failure is dropped without logging.
                if (item.fallbackIntent != null) {
                    try {
                        startActivity(item.fallbackIntent);
                        return;
                    } catch (RuntimeException ext) {
                        logError(ext);
                    }
                }
            } catch (RuntimeException exc) {
                logError(exc);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the plate reflects a search made on another screen.
        showLastSearch();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ScreenUtils.applyListStyle(getListView());

        final DirsAdapter adapter = new DirsAdapter(view.getContext(), DirsItems.ITEMS);
        setListAdapter(adapter);
    }

    /**
     * Holds either a text (web query) or an intent pair, never both: each constructor sets one
     * side and nulls the other.
     */
    public static class TextItem {

        public final int textRes;
        public final @Nullable String text;
        public final @Nullable Intent intent;
        public final @Nullable Intent fallbackIntent;
        /**
         * When true, this item ends a card group, so the bottom side of this row's card and the
         * top side of the next row's card are enabled.
         */
        public final boolean divider;

        public TextItem(int textRes, @Nullable String text) {
            this(textRes, text, false);
        }

        public TextItem(int textRes, @Nullable String text, boolean divider) {
            this.textRes = textRes;
            this.text = text;
            this.intent = null;
            this.fallbackIntent = null;
            this.divider = divider;
        }

        public TextItem(int textRes, @NonNull Intent intent, @Nullable Intent fallbackIntent, boolean divider) {
            this.textRes = textRes;
            this.text = null;
            this.intent = intent;
            this.fallbackIntent = fallbackIntent;
            this.divider = divider;
        }

    }

    public static class DrawableItem extends TextItem {

        public final int iconRes;

        public DrawableItem(int textRes, int iconRes, String query) {
            super(textRes, query);
            this.iconRes = iconRes;
        }

        public DrawableItem(int textRes, int iconRes, String query, boolean divider) {
            super(textRes, query, divider);
            this.iconRes = iconRes;
        }

        public DrawableItem(int textRes, int iconRes, @NonNull Intent intent, @Nullable Intent fallbackIntent, boolean divider) {
            super(textRes, intent, fallbackIntent, divider);
            this.iconRes = iconRes;
        }

    }

    public static class IntentItem extends DrawableItem {

        public final int badgeRes;

        public IntentItem(int textRes, int iconRes, int badgeRes, @NonNull Intent intent, @Nullable Intent fallbackIntent, boolean divider) {
            super(textRes, iconRes, intent, fallbackIntent, divider);
            this.badgeRes = badgeRes;
        }

    }

    /**
     * The protected constructor makes spacers creatable only from subclasses or this package.
     */
    public static class SpacerItem extends TextItem {

        protected SpacerItem() {
            super(0, null);
        }

    }

    public static class DirsAdapter extends BaseListAdapter<TextItem> {

        /**
         * Keys are exact classes, since lookup uses getClass(); a subclass missing from the map
         * gets type -1, and getItemView throws for it.
         */
        public final Map<Class, Integer> viewTypes = new HashMap<>();
        {
            // Filled in an instance initializer, which runs before the constructor body, so the
            // map is complete before setItems is called.
            viewTypes.put(IntentItem.class, 0);
            viewTypes.put(DrawableItem.class, 1);
            viewTypes.put(SpacerItem.class, 2);
            viewTypes.put(TextItem.class, 3);
        }

        public final LayoutInflater inflater;
        public final int topPadding;
        public final int bottomPadding;

        public DirsAdapter(Context context, TextItem[] items) {
            super();

            inflater = LayoutInflater.from(context);
            topPadding = context.getResources().getDimensionPixelOffset(R.dimen.small);
            // The last row gets the small padding plus the larger padding, while the first row
            // gets only the small padding at its top.
            bottomPadding = topPadding + context.getResources().getDimensionPixelOffset(R.dimen.larger);

            setItems(items);
        }

        public final View bindIntentItem(IntentItem item, View oldView, ViewGroup parent) {
            final IntentItemHolder holder = IntentItemHolder.obtain(oldView, inflater, parent);
            holder.text.setText(item.textRes);
            holder.badge.setText(item.badgeRes);
            holder.icon.setImageResource(item.iconRes);
            return holder.root;
        }

        public final View bindDrawableItem(DrawableItem item, View oldView, ViewGroup parent) {
            final DrawableItemHolder holder = DrawableItemHolder.obtain(oldView, inflater, parent);
            holder.text.setText(item.textRes);
            holder.text.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
            return holder.root;
        }

        public final View bindTextItem(TextItem item, View oldView, ViewGroup parent) {
            final TextItemHolder holder = TextItemHolder.obtain(oldView, inflater, parent);
            holder.text.setText(item.textRes);
            return holder.root;
        }

        public final View bindSpacerItem(SpacerItem item, View oldView, ViewGroup parent) {
            final SpacerItemHolder holder = SpacerItemHolder.obtain(oldView, inflater, parent);
            holder.text.setText(item.textRes);
            return holder.root;
        }

        @Override
        public View getItemView(int position, TextItem item, View oldView, ViewGroup parent) {
            final View root;

            // For example, a DrawableItem has type 1 and is bound by bindDrawableItem, while a
            // plain TextItem has type 3.
            switch (getItemViewType(position)) {
                case (0): {
                    root = bindIntentItem((IntentItem) item, oldView, parent);
                    break;
                }

                case (1): {
                    root = bindDrawableItem((DrawableItem) item, oldView, parent);
                    break;
                }

                case (2): {
                    root = bindSpacerItem((SpacerItem) item, oldView, parent);
                    break;
                }

                case (3): {
                    root = bindTextItem(item, oldView, parent);
                    break;
                }

                default: {
                    throw new IllegalArgumentException("Unknown item type");
                }
            }

            // The guard makes prev null for row 0, whose top side is already enabled because it is
            // the first row.
            final TextItem prev = (position > 0 && position < getCount() ? getItem(position - 1) : null);
            final boolean isFirst = (position == 0);
            final boolean isLast = (position == getCount() - 1);

            final CardView card = root.findViewById(R.id.card);
            // For rows A (divider) then B, A's bottom side and B's top side are both enabled,
            // while rows inside a group get neither.
            card.setEnabledSides((isFirst || (prev != null && prev.divider)), (isLast || item.divider));
            root.setPadding(0, (isFirst ? topPadding : 0), 0, (isLast ? bottomPadding : 0));

            return root;
        }

        @Override
        public int getViewTypeCount() {
            // Gives 4, one per mapped class, which matches types 0 to 3 in getItemViewType.
            return viewTypes.size();
        }

        @Override
        public int getItemViewType(int position) {
            final TextItem item = getItem(position);
            // Returns -1 for a null item or an unmapped class.
            return (item != null ? SysUtils.defaultIfNull(viewTypes.get(item.getClass()), Integer.valueOf(-1)).intValue() : -1);
        }

    }

}
