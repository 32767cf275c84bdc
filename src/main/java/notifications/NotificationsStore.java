/*
 * Gives screens a loader whose LoaderResult carries the unread tab counters as a TabsResponse.
 */
package notifications;

import androidx.loader.content.Loader;

import personal.TabsResponse;

import results.LoaderResult;

/**
 * Unread counts of the messaging tabs ("unreadDialogs", "unreadNotifications").
 */
public interface NotificationsStore {
    Loader<LoaderResult<TabsResponse>> createUnreadLoader();
}
