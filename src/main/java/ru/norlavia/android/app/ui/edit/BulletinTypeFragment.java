/*
 * Shows a list of bulletin types, drawn from BulletinTypes.TYPES, in which each row is a card with
 * an icon, a title and an optional annotation. Tapping a row starts the add-bulletin screen
 * through the URL factory, passing the type's code and its title as a string. The adapter relies
 * on ArrayAdapter to inflate or recycle each row, keeps a holder in the row's tag, and has the
 * holder fill the row and set the card sides and padding from where the row sits in the list.
 */
package ru.norlavia.android.app.ui.edit;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.norlavia.android.cardview.library.CardView;

import shared.mobile.core.app.ui.bulletin.BulletinTypes;
import shared.mobile.core.app.ui.list.holder.BaseViewHolder;

import screens.LoadingState;

import urls.UrlFactory;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.BaseListFragment;

public class BulletinTypeFragment extends BaseListFragment {

    public final UrlFactory intentFactory = component.urlFactory();

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The item can be null when the position does not map to an adapter entry; the click is
        // then ignored.
        final BulletinType type = (BulletinType) l.getItemAtPosition(position);
        if (type != null) {
            startActivity(intentFactory.createAddBulletinIntent(type.code, getString(type.titleRes), "https://listings.example/adding"));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LoadingState.setupList(getListView());

        setListAdapter(new BulletinTypeAdapter(view.getContext(), BulletinTypes.TYPES));
    }

    /**
     * Immutable description of one type; the three int fields are resource ids.
     */
    public static class BulletinType {

        public final String code;
        public final int iconRes;
        public final int titleRes;
        public final int annotationRes;

        public BulletinType(String code, int iconRes, int titleRes, int annotationRes) {
            this.code = code;
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.annotationRes = annotationRes;
        }

    }

    public static final class BulletinTypeAdapter extends ArrayAdapter<BulletinType> {

        public BulletinTypeAdapter(Context context, BulletinType[] types) {
            // ArrayAdapter writes each item's toString() into btype_title; bind later replaces it
            // with the title resource.
            super(context, R.layout.item_btype, R.id.btype_title, types);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // The superclass inflates item_btype, or reuses convertView when one is given.
            final View view = super.getView(position, convertView, parent);

            // The holder is created once per inflated row and then found again through the tag on
            // recycled rows.
            BulletinTypeHolder holder = (BulletinTypeHolder) view.getTag();
            if (holder == null) {
                holder = new BulletinTypeHolder(view);
                view.setTag(holder);
            }

            final BulletinType item = getItem(position);
            if (item != null) {
                // With a single item, position 0 is both first and last, so both flags are true.
                holder.bind(item, position == 0, position == getCount() - 1);
            }
            return view;
        }

        public static class BulletinTypeHolder extends BaseViewHolder {

            public final CardView card;
            public final ImageView icon;
            public final TextView title;
            public final TextView annotation;
            /**
             * Pixel size of the small dimension, used as vertical padding on the first and last
             * rows.
             */
            public final int iconPadding;

            public BulletinTypeHolder(View root) {
                super(root);

                card = (CardView) findView(R.id.btype_card);
                icon = (ImageView) findView(R.id.btype_icon);
                title = (TextView) findView(R.id.btype_title);
                annotation = (TextView) findView(R.id.btype_annotation);
                iconPadding = context.getResources().getDimensionPixelOffset(R.dimen.small);
            }

            public void bind(@NonNull BulletinType type, boolean isFirst, boolean isLast) {
                icon.setImageResource(type.iconRes);
                title.setText(type.titleRes);
                annotation.setText(type.annotationRes);
                // The empty string resource marks a type with no annotation, and that row's
                // annotation view is hidden.
                annotation.setVisibility(type.annotationRes == R.string.empty ? View.GONE : View.VISIBLE);

                card.setEnabledSides(isFirst, isLast);

                // For three rows, row 0 gets top padding only, row 2 bottom padding only, and row
                // 1 none.
                final int iconTop = isFirst ? iconPadding : 0;
                final int iconBottom = isLast ? iconPadding : 0;
                root.setPadding(0, iconTop, 0, iconBottom);
            }

        }

    }

}
