/*
 * Lists the user's own bulletins in seven searchable web tabs and keeps their counts current
 * through the personal loader. onViewCreated fills the teaser with a button that opens the
 * new-bulletin screen and starts the loader, whose creation also shows progress; onReady later
 * passes the same loader id to initTabsLoader. Results go to the base onResponse and failures to
 * an error view whose retry is the base retryListener. Each search is tracked in analytics before
 * the base search runs.
 */
package app.fragments;

import loaders.RegionLoaderCallbacks;

import personal.TabsResponse;

import results.LoaderResult;

import screens.LoadingState;

import android.os.Bundle;
import android.view.View;

import androidx.loader.content.Loader;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.TabbedWebFragment;

public class PersonalBulletinsFragment extends SearchableWebFragment {

    /**
     * Tab ids do not follow array order (0, 6, 7, 1, 2, 4, 5), so an id and a position in this
     * array differ; only the first and last tabs pass the extra true flag.
     */
    public static final TabbedWebFragment.Tab[] TABS;
    /**
     * A field initializer, so the callbacks exist before onViewCreated starts the loader.
     */
    public final RegionLoaderCallbacks loaderCallbacks = new RegionLoaderCallbacks(args -> createLoader(this, args),
            result -> onResult(this, (LoaderResult) result));

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (this.teaser != null) {

            this.teaser.image.setImageResource(R.drawable.teaser_bulletin);

            this.teaser.title.setText(R.string.teaser_title_my_bulletins);

            this.teaser.text.setText(R.string.teaser_text_my_bulletins);

            this.teaser.button.setText(R.string.teaser_button_my_bulletins);

            // The teaser button opens the new-bulletin screen.
            this.teaser.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View it) {
                    PersonalBulletinsFragment.this.startActivity(PersonalBulletinsFragment.this.intents.newBulletinIntent());
                }
            });
        }
        // Uses the same id as initPersonalLoader, so both calls refer to one loader.
        this.loaderManager().initLoader(R.id.loader_count_personal_bulletins, null, this.loaderCallbacks);
    }

    @Override
    public boolean search(String query) {
        // The event is tracked even when the base returns false because no web fragment is
        // present.
        this.analytics.track(R.string.ga_action_my_bulletins_search);
        return super.search(query);
    }

    public final void initPersonalLoader() {
        this.initTabsLoader(R.id.loader_count_personal_bulletins);
    }

    @Override
    public TabbedWebFragment.Tab[] getTabs() {
        return TABS;
    }

    @Override
    public void onReady() {
        super.onReady();
        this.initPersonalLoader();
    }

    static {

        TABS = new TabbedWebFragment.Tab[]{
                new TabbedWebFragment.Tab(0, "actual", "Актуальные", "https://board.example/personal/actual/bulletins", true),
                new TabbedWebFragment.Tab(6, "job_response", "Отклики на вакансии", "https://board.example/personal/job_response"),
                new TabbedWebFragment.Tab(7, "resume", "Резюме", "https://board.example/personal/resume"),
                new TabbedWebFragment.Tab(1, "draft", "Черновики", "https://board.example/personal/draft/bulletins"),
                new TabbedWebFragment.Tab(2, "non_active", "Неактивные", "https://board.example/personal/non_active/bulletins"),
                new TabbedWebFragment.Tab(4, "archived", "Архив", "https://board.example/personal/archived/bulletins"),
                new TabbedWebFragment.Tab(5, "all", "Все", "https://board.example/personal/all/bulletins", true)
        };
    }

    /**
     * getResponse() == null holds only before the first successful response, so later failures
     * pass false to showError.
     */
    public static void onResult(PersonalBulletinsFragment fragment, LoaderResult result) {
        try {
            fragment.onResponse((TabsResponse) result.get());
            LoadingState.showContent(fragment.getActivity());
        } catch (Exception e) {
            LoadingState.showError(fragment.getActivity(), e, fragment.getResponse() == null, fragment.retryListener);
        }
    }

    /**
     * Stores selectedTab in a fresh arguments bundle on a new instance.
     */
    public static PersonalBulletinsFragment newInstance(int selectedTab) {
        Bundle args = new Bundle();
        args.putInt("selectedTab", selectedTab);
        PersonalBulletinsFragment fragment = new PersonalBulletinsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The bundle is unused; progress is shown each time a loader is created, and onResult later
     * switches to content or an error.
     */
    public static Loader createLoader(PersonalBulletinsFragment fragment, Bundle bundle) {
        LoadingState.showProgress(fragment.getActivity());
        return fragment.component.getUserStore().createPersonalLoader();
    }
}
