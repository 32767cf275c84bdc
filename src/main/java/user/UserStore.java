/*
 * Factories for loaders that deliver the signed-in user's profile and the counts of their tabs.
 */
package user;

import androidx.loader.content.Loader;

import data.UserInfo;

import personal.TabsResponse;

import results.LoaderResult;

/**
 * The signed-in user's info and the item counts of their tabs, as loaders.
 */
public interface UserStore {
    /**
     * Counts of the "my bulletins" tabs.
     */
    Loader<LoaderResult<TabsResponse>> createPersonalLoader();

    /**
     * Counts of the sold-item deal tabs.
     */
    Loader<LoaderResult<TabsResponse>> createSoldLoader();

    /**
     * The signed-in user's profile.
     */
    Loader<LoaderResult<UserInfo>> createUserInfoLoader();
}
