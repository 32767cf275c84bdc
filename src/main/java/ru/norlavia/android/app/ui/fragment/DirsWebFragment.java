/*
 * A web page fragment with the same "last search" plate as the directory list, placed over the
 * page's parent container. Every resume and every configuration change re-evaluates the plate: it
 * is shown only on screens taller than 400 dp that have a usable last search. While the plate is
 * shown, the content view's bottom padding is set to the plate's height so the page stays clear of
 * it.
 */
package ru.norlavia.android.app.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import shared.mobile.core.app.data.search.LastSearch;
import shared.mobile.core.app.util.StringUtils;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;

public class DirsWebFragment extends EmbeddedWebFragment {

    public @Nullable View plateView;
    public @Nullable ViewGroup plateParent;

    public final void updateLastSearchPlate() {
        if (plateView != null) {
            final LastSearch data = component.getSearchHistory().getLast();

            final String query = data.getUrl();
            final String title = data.getTitle();

            final int h = plateView.getResources().getConfiguration().screenHeightDp;

            // A 360 dp tall landscape screen fails this check, so the plate stays hidden even when
            // a last search exists.
            if (h > 400 && !StringUtils.isEmpty(query) && !StringUtils.isEmpty(title)) {
                final TextView message = plateView.findViewById(R.id.plate_message);
                message.setText(getString(R.string.message_last_search, title));

                final View action = plateView.findViewById(R.id.plate_action);
                action.setOnClickListener(view -> {
                    tracker.sendEvent(R.string.ga_action_last_search_continue, (query + " " + title), 1L);
                    final Intent intent = appServices.createWebIntent(query, "https://listings.example");
                    startActivity(intent);
                });

                plateView.setVisibility(View.VISIBLE);

                if (contentView != null) {
                    // Posted so that it runs after layout, when the plate has a measured height;
                    // before layout getHeight() would return 0.
                    contentView.post(() -> {
                        // Checked again inside the runnable because the view may be destroyed
                        // before it runs.
                        if (contentView != null && plateView != null) {
                            ViewGroup v = contentView;
                            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(),
                                    v.getPaddingRight(), plateView.getHeight());
                        }
                    });
                }
            } else {
                plateView.setVisibility(View.GONE);

                if (contentView != null) {
                    // The padding goes back to 0 once the plate is hidden, so no blank gap is left
                    // where the plate was.
                    contentView.post(() -> {
                        if (contentView != null && plateView != null) {
                            ViewGroup v = contentView;
                            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(),
                                    v.getPaddingRight(), 0);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-evaluated here because the screen height can change when the device rotates.
        updateLastSearchPlate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = super.onCreateView(inflater, container, savedInstanceState);
        addPlate(container, inflater);
        return root;
    }

    @Override
    public void onDestroyView() {
        removePlate();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateLastSearchPlate();
    }

    /**
     * The plate is added only when the parent is a CoordinatorLayout or FrameLayout; otherwise
     * both fields stay null and updateLastSearchPlate does nothing.
     */
    public final void addPlate(ViewGroup container, LayoutInflater inflater) {
        final ViewParent parent = container.getParent();
        if (parent instanceof CoordinatorLayout || parent instanceof FrameLayout) {
            plateParent = (ViewGroup) parent;
            plateView = inflater.inflate(R.layout.view_last_search_plate, plateParent, false);

            plateView.setVisibility(View.GONE);
            plateParent.addView(plateView);
        }
    }

    /**
     * Each onCreateView adds a new plate, so the old one must be taken out when the view is
     * destroyed.
     */
    public final void removePlate() {
        if (plateParent != null && plateView != null) {
            plateParent.removeView(plateView);

            plateView = null;
            plateParent = null;
        }
    }

    public DirsWebFragment() {
        super();
    }

    /**
     * The values are stored in the arguments Bundle, which survives recreation through the
     * no-argument constructor; the lint warning about non-default constructors is suppressed for
     * this reason.
     */
    @SuppressLint("ValidFragment")
    public DirsWebFragment(String url, Bundle cookies, String referer) {
        super();

        final Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("referer", referer);
        args.putBundle("cookies", cookies);
        setArguments(args);
    }

}
