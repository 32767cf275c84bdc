/*
 * Builds the home-screen widget's content from the auth state each time the widget is updated.
 * updateAll passes this class to updateWidgets so that every instance is redrawn, for example
 * after sign-in state changes.
 */
package ru.norlavia.android.app.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import auth.AuthState;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.widget.WidgetProvider;

/**
 * Shows the signed-in user's name, or a sign-in prompt, and opens the app on a tap.
 */
public class UserWidgetProvider extends WidgetProvider {

    public static void updateAll(Context context) {
        updateWidgets(context, UserWidgetProvider.class);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        App app = App.fromContext(context);
        AuthState authState = app.getComponent().getAuthState();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_user);
        // A signed-in state without a user name also falls back to the sign-in prompt.
        String name = authState.isSignedIn() ? authState.getUserName() : null;
        views.setTextViewText(R.id.widget_text, name != null
                ? context.getString(R.string.widget_signed_in, name)
                : context.getString(R.string.widget_sign_in));

        Intent home = app.getComponent().urlFactory().forHome().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        views.setOnClickPendingIntent(R.id.widget_text,
                PendingIntent.getActivity(context, 0, home, PendingIntent.FLAG_UPDATE_CURRENT));
        // The content does not depend on the widget id, so one RemoteViews serves all ids.
        manager.updateAppWidget(ids, views);
    }
}
