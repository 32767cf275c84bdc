/*
 * Switches between the progress, error and content states of a screen by changing visibility, and
 * sets up the common list look. Views missing from a layout or a null activity are quietly
 * ignored. An error is shown either as a full-screen panel with an optional retry button or as a
 * snackbar over content that stays visible.
 */
package screens;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;

import ru.norlavia.android.app.model.exception.ConnectionException;

import ru.norlavia.android.app.R;

/**
 * Drives the loading and error overlays that BaseActivity's layouts hold over the content.
 */
public class LoadingState {

    public static void showProgress(Activity activity) {
        // The error is hidden first so the progress never shows over a stale error panel.
        setVisibility(activity, R.id.error, View.GONE);
        setVisibility(activity, R.id.progress, View.VISIBLE);
    }

    public static void showContent(Activity activity) {
        setVisibility(activity, R.id.progress, View.GONE);
        setVisibility(activity, R.id.error, View.GONE);
    }

    /**
     * fullScreen: the error replaces the content (nothing was loaded yet); otherwise a message over
     * the content that stays. retry may be null.
     */
    public static void showError(Activity activity, Throwable error, boolean fullScreen, View.OnClickListener retry) {
        if (activity == null) return;
        setVisibility(activity, R.id.progress, View.GONE);
        // IOException and ConnectionException get the network message; every other error,
        // including null, gets the generic loading message.
        int message = error instanceof IOException || error instanceof ConnectionException
                ? R.string.error_network : R.string.error_loading;
        View errorView = activity.findViewById(R.id.error);
        // A layout without an error view falls back to the snackbar even when fullScreen is
        // requested.
        if (fullScreen && errorView != null) {
            ((TextView) errorView.findViewById(R.id.error_text)).setText(message);
            View retryButton = errorView.findViewById(R.id.retry);
            retryButton.setVisibility(retry != null ? View.VISIBLE : View.GONE);
            // A null retry also clears any listener left from an earlier error.
            retryButton.setOnClickListener(retry);
            errorView.setVisibility(View.VISIBLE);
        } else {
            // A full-screen error left from before is hidden, so the content shows under the
            // snackbar.
            setVisibility(activity, R.id.error, View.GONE);
            Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
            if (retry != null) snackbar.setAction(R.string.action_retry, retry);
            snackbar.show();
        }
    }

    /** The list look of the app's screens: no dividers, scrollbars over the content, nested scrolling under the toolbar. */
    public static void setupList(ListView listView) {
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        ViewCompat.setNestedScrollingEnabled(listView, true);
    }

    public static void setVisibility(Activity activity, int viewId, int visibility) {
        // A null activity or a missing view makes the call a no-op.
        View view = activity == null ? null : activity.findViewById(viewId);
        if (view != null) view.setVisibility(visibility);
    }
}
