/*
 * Shows a rate-the-app prompt and records its outcome. Each outcome is sent to the tracker and
 * saved in the rating store with a score and the current date: cancel saves 0, negative saves 1
 * and positive saves 5. The positive button then opens the store listing, and the negative button
 * opens the feedback intent from the app services. All collaborators come from the App singleton
 * in the constructor, so that instance must exist before the fragment is built.
 */
package ru.norlavia.android.app.ui.util;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import shared.app.core.lib.component.AppComponent;
import shared.app.core.lib.data.analytics.Tracker;
import shared.app.core.lib.data.rating.RatingStore;
import shared.app.core.lib.service.navigation.AppServices;

import java.util.Date;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.App;
import ru.norlavia.android.app.util.SysUtils;

public class RateAppDialogFragment extends DialogFragment {
    public static final String TAG = RateAppDialogFragment.class.getSimpleName();

    public final App app;
    public final AppComponent appComponent;
    public final RatingStore ratingStore;
    public final AppServices intentFactory;
    public final Tracker analytics;

    /**
     * The framework re-creates fragments through this no-arg constructor on restore, so the
     * lookups from App.getInstance() run again at that point.
     */
    public RateAppDialogFragment() {
        this.app = App.getInstance();
        this.appComponent = app.getAppComponent();
        this.ratingStore = appComponent.getRatingStore();
        this.intentFactory = appComponent.getAppServices();
        this.analytics = appComponent.getTracker();
    }

    /**
     * Sends the value as an event under a fixed category and label; the positive button passes 10
     * and the negative button passes 1.
     */
    public final void trackRating(final int value) {
        analytics.trackEvent(value, "app", "app-58");
    }

    /**
     * Reached on back press or an outside touch (the dialog is cancelable) and from the close
     * button; the positive and negative buttons dismiss rather than cancel, so they don't come
     * here. Score 0 marks a refusal.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        analytics.trackAction(R.string.ga_action_rate_app_refuse);
        ratingStore.saveRating(0, new Date());
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Inflated with no parent because the dialog doesn't exist yet.
        final View contentView = LayoutInflater.from(
                getActivity()).inflate(R.layout.dg_rateapp, null, false);

        // The close button goes through cancel(), so its refusal is tracked and saved only in
        // onCancel.
        common.ui.view.support.base.internal.widget.lookup.ViewFinder.requireView(contentView, R.id.action_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                getDialog().cancel();
            }
        });

        return new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog)
                .setCustomTitle(contentView)
                .setTitle(R.string.dialog_rate_app_title)
                .setPositiveButton(R.string.dialog_rate_app_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        analytics.trackAction(R.string.ga_action_rate_app_positive);
                        trackRating(10);
                        Toast.makeText(app, R.string.dialog_rate_app_message_positive, Toast.LENGTH_SHORT).show();
                        // The stored score is 5 while the analytics value above is 10.
                        ratingStore.saveRating(5, new Date());
                        try {
                            // startActivity throws ActivityNotFoundException, a RuntimeException,
                            // when nothing handles the market scheme, which leads to the web
                            // fallback below.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.app")));
                        } catch (RuntimeException oops) {
                            // No market app available, fall back to the web store page
                            try {
                                startActivity(
                                        new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id=com.example.app")
                                        )
                                );
                            } catch (RuntimeException insaneOops) {
                                // If neither intent resolves, the user only sees the toast; the
                                // rating was already saved before either redirect.
                                SysUtils.logError(TAG, "Unable to redirect to market", insaneOops);
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_rate_app_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        analytics.trackAction(R.string.ga_action_rate_app_negative);
                        trackRating(1);
                        Toast.makeText(app, R.string.dialog_rate_app_message_negative, Toast.LENGTH_SHORT).show();
                        // Saved before the feedback screen is launched.
                        ratingStore.saveRating(1, new Date());
                        startActivity(intentFactory.createFeedbackIntent());
                    }
                })
                .setCancelable(true)
                .create();
    }
}
