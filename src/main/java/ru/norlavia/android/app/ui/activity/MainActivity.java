package ru.norlavia.android.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import app.fragments.BannerWebFragment;
import app.fragments.MessagingFragment;
import app.fragments.PersonalBulletinsFragment;
import app.fragments.SearchableWebFragment;
import app.fragments.SoldBulletinsFragment;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.preference.AppPreferenceFragment;
import ru.norlavia.android.app.util.DeepLinks;

import screens.LoadingState;

/**
 * The launcher: shows one section (home page, my bulletins, sold, messages, settings) chosen by
 * the intent extra; the footer buttons switch between them. The sections of a user ask for sign-in
 * first.
 */
public class MainActivity extends RequireAuthActivity {

    public static final int SECTION_HOME = 0;
    public static final int SECTION_BULLETINS = 1;
    public static final int SECTION_SOLD = 2;
    public static final int SECTION_MESSAGES = 3;
    public static final int SECTION_SETTINGS = 4;

    public static final String EXTRA_SECTION = DeepLinks.PREFIX + ".extra.SECTION";

    public int section;
    /** The section asked for last: it waits for sign-in while it differs from the one shown. */
    public int pendingSection;

    public static Intent createIntent(Context context, int section) {
        // A running MainActivity gets the section through onNewIntent instead of a second copy.
        return new Intent(context, MainActivity.class)
                .putExtra(EXTRA_SECTION, section)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher has no screen to go up to.
        setNavigationMode(ActionBar.DISPLAY_SHOW_TITLE);
        setFooterVisibility(View.VISIBLE);
        int requested = getIntent().getIntExtra(EXTRA_SECTION, SECTION_HOME);
        // After recreation the fragment managers have restored the section's fragment.
        if (savedInstanceState == null) {
            // A section that waits for sign-in opens over Home.
            section = needsSignIn(requested) ? SECTION_HOME : requested;
            showSection();
            selectSection(requested);
        } else {
            section = pendingSection = savedInstanceState.getInt(EXTRA_SECTION);
            markFooter();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_SECTION, section);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        selectSection(intent.getIntExtra(EXTRA_SECTION, SECTION_HOME));
    }

    /** Home and Settings need no user. */
    public boolean needsSignIn(int section) {
        return section != SECTION_HOME && section != SECTION_SETTINGS && !authState.isSignedIn();
    }

    /**
     * Shows the section, or first starts sign-in (AuthActivity under code 1) for a section of a
     * user; onAuthGranted shows it then.
     */
    public void selectSection(int next) {
        pendingSection = next;
        if (next == section) {
            return;
        }
        if (needsSignIn(next)) {
            // A grant after the last sign-out is a new one.
            authGranted = false;
            DeepLinks.start(this, urlFactory.loginIntent());
            return;
        }
        section = next;
        showSection();
    }

    @Override
    public void onAuthGranted() {
        selectSection(pendingSection);
    }

    /** The launcher stays open on the section it showed. */
    @Override
    public void onAuthDenied() {
        pendingSection = section;
    }

    /**
     * Settings is a platform fragment, the other sections are androidx ones, so the fragment of
     * the other manager is removed from the shared container first.
     */
    public void showSection() {
        // No progress or error of the last section stays over this one.
        LoadingState.showContent(this);
        android.app.FragmentManager platformManager = getFragmentManager();
        if (section == SECTION_SETTINGS) {
            Fragment current = findFragment(R.id.main_content);
            if (current != null) {
                getSupportFragmentManager().beginTransaction().remove(current).commitNow();
            }
            platformManager.beginTransaction().replace(R.id.main_content, new AppPreferenceFragment()).commit();
        } else {
            android.app.Fragment settings = platformManager.findFragmentById(R.id.main_content);
            if (settings != null) {
                platformManager.beginTransaction().remove(settings).commit();
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content, createSectionFragment(section)).commitNow();
        }
        markFooter();
        supportInvalidateOptionsMenu();
    }

    public Fragment createSectionFragment(int section) {
        switch (section) {
            case SECTION_BULLETINS:
                return PersonalBulletinsFragment.newInstance(-1);
            case SECTION_SOLD:
                return SoldBulletinsFragment.newInstance(-1);
            case SECTION_MESSAGES:
                return MessagingFragment.newInstance(-1);
            default:
                return new BannerWebFragment(DeepLinks.SITE_URL, DeepLinks.getCookies(appContext), null);
        }
    }

    public void markFooter() {
        for (int i = 0; i < FOOTER_BUTTONS.length; i++) {
            findViewById(FOOTER_BUTTONS[i]).setSelected(i == section);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Fragment fragment = findFragment(R.id.main_content);
        if (fragment instanceof SearchableWebFragment && ((SearchableWebFragment) fragment).hasSearch()) {
            final SearchableWebFragment searchable = (SearchableWebFragment) fragment;
            getMenuInflater().inflate(R.menu.main_search, menu);
            final MenuItem item = menu.findItem(R.id.action_search);
            final SearchView searchView = (SearchView) item.getActionView();
            // The field opens with the query of the page shown now.
            item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    // Posted: the expanding SearchView empties its field after this listener.
                    searchView.post(() -> searchView.setQuery(searchable.getQuery(), false));
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    return true;
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    searchable.search(query);
                    searchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }
}
