/*
 * A base app-widget provider that gives subclasses the app's event tracker and a helper to refresh
 * widgets. updateWidgets finds the ids of all placed widgets of a provider class and sends that
 * provider the standard update broadcast. onReceive logs and swallows runtime exceptions from the
 * framework's dispatch.
 */
package ru.norlavia.android.app.ui.common.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.util.SysUtils;

import events.EventTracker;

public class WidgetProvider extends AppWidgetProvider {
	public EventTracker getEventTracker(Context context) {
		return App.fromContext(context).getComponent().getEventTracker();
	}

	public static void updateWidgets(Context context, Class<? extends AppWidgetProvider> providerClass) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		int[] ids = widgetManager.getAppWidgetIds(new ComponentName(context, providerClass));
		// No broadcast is sent when the provider has no widgets placed, for example an empty id
		// array.
		if (ids != null && ids.length > 0) context.sendBroadcast(
				new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, providerClass)
						.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
		);
	}

	// TryCatch обеспечивает отказоустойчивость
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			super.onReceive(context, intent);
		} catch (RuntimeException e) {
			SysUtils.logError(this, "Unable to handle intent", e);
		}
	}
}
