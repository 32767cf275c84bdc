/*
 * Lets share listeners tell whether a share came from the default-activity shortcut button or from
 * the chooser list. onCreateActionView wraps the default button's click listener so it runs
 * onDefaultClicked first. The overload setOnShareTargetSelectedListener(ShareTargetListener)
 * installs a runnable that sets a flag, and then registers a listener that reads the flag, passes
 * it on and resets it. That overload must be called before the action view is created, or no
 * wrapping happens.
 */
package ru.norlavia.android.app.ui.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.ActivityChooserView;
import androidx.appcompat.widget.ShareActionProvider;

import shared.app.core.lib.util.ViewListeners;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.norlavia.android.app.R;

public class MyShareActionProvider extends ShareActionProvider {

    /**
     * Stays null until setOnShareTargetSelectedListener(ShareTargetListener) assigns it.
     */
    public Runnable onDefaultClicked;

    public MyShareActionProvider(final Context context) {
        super(context);
    }

    @Override
    public View onCreateActionView() {
        final View view = super.onCreateActionView();
        // Only wraps when the callback is already set and the view is an ActivityChooserView that
        // has the default button.
        if (onDefaultClicked != null && view instanceof ActivityChooserView) {
            final View button = view.findViewById(R.id.default_activity_button);
            final View.OnClickListener original = ViewListeners.getOnClickListener(button);
            if (original != null) {
                // Wrap the default button's listener to report clicks before delegating
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Read at click time, so a callback assigned later is still used.
                        final Runnable onDefaultClicked = MyShareActionProvider.this.onDefaultClicked;
                        if (onDefaultClicked != null) {
                            onDefaultClicked.run();
                        }
                        // Runs after the flag is set, so the selection callback triggered by this
                        // click sees true.
                        original.onClick(v);
                    }
                });
            }
        }

        return view;
    }

    public void setOnShareTargetSelectedListener(final ShareTargetListener listener) {
        // Shared by the runnable and the listener below.
        final AtomicBoolean defaultClicked = new AtomicBoolean(false);
        onDefaultClicked = new Runnable() {
            @Override
            public void run() {
                defaultClicked.set(true);
            }
        };

        setOnShareTargetSelectedListener(new OnShareTargetSelectedListener() {
            @Override
            public boolean onShareTargetSelected(
                    final ShareActionProvider source,
                    final Intent intent
            ) {
                final boolean result = listener.onShareTargetSelected(source, intent, defaultClicked.get());
                // Reset after every selection, so a later pick from the chooser list reports
                // false.
                defaultClicked.set(false);
                return result;
            }
        });
    }

    /**
     * Mirrors OnShareTargetSelectedListener and adds whether the default button started the share.
     */
    public interface ShareTargetListener {

        boolean onShareTargetSelected(
                final ShareActionProvider source,
                final Intent intent,
                final boolean defaultClicked
        );
    }
}
