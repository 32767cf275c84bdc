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
import ru.norlavia.android.app.ui.common.activity.BaseActivity;
import ru.norlavia.android.app.ui.preference.AppPreferenceFragment;
import ru.norlavia.android.app.util.DeepLinks;

/**
 * The launcher: shows one section (home page, my bulletins, sold, messages, settings) chosen by
 * the intent extra; the footer buttons switch between them.
 */
public class MainActivity extends BaseActivity {

    public static final int SECTION_HOME = 0;
    public static final int SECTION_BULLETINS = 1;
    public static final int SECTION_SOLD = 2;
    public static final int SECTION_MESSAGES = 3;
    public static final int SECTION_SETTINGS = 4;

    public static final String EXTRA_SECTION = DeepLinks.PREFIX + ".extra.SECTION";
    public static final String HOME_URL = "https://board.example";

    /** Footer button of each section, in section order. */
    public static final int[] FOOTER_BUTTONS = {R.id.footer_home, R.id.footer_bulletins, R.id.footer_sold,
            R.id.footer_messages, R.id.footer_settings};

    public int section;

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
        section = getIntent().getIntExtra(EXTRA_SECTION, SECTION_HOME);
        // After recreation the fragment managers have restored the section's fragment.
        if (savedInstanceState == null) {
            showSection();
        } else {
            markFooter();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        int next = intent.getIntExtra(EXTRA_SECTION, SECTION_HOME);
        if (next != section) {
            section = next;
            showSection();
        }
    }

    /**
     * Settings is a platform fragment, the other sections are androidx ones, so the fragment of
     * the other manager is removed from the shared container first.
     */
    public void showSection() {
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
                return new BannerWebFragment(HOME_URL, DeepLinks.getCookies(appContext), null);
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
                    searchView.setQuery(searchable.getQuery(), false);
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
