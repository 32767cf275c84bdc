package ru.norlavia.android.app.ui.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.google.android.material.appbar.AppBarLayout;

import app.component.AppComponent;

import events.EventTracker;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.activity.MainActivity;
import ru.norlavia.android.app.ui.common.view.MarginBottomScrollingViewBehavior;
import ru.norlavia.android.app.util.DeepLinks;
import ru.norlavia.android.app.util.MainHandler;
import ru.norlavia.android.app.util.SysUtils;

import urls.UrlFactory;

/**
 * Base screen: toolbar, one content container, the section footer, loading/error overlays
 * (screens.LoadingState) and the checker overlay. Dependencies are set in field initializers
 * because subclasses read them in theirs.
 */
public class BaseActivity extends AppCompatActivity {

    /** Navigation modes are ActionBar display options. */
    public static final int NAVIGATION_MODE_DEFAULT = ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP;
    public static final int DEFAULT_LAYOUT = R.layout.activity_base;
    public static final int SIMPLE_LAYOUT = R.layout.activity_simple;
    /** Footer button i opens MainActivity section i (SECTION_HOME = 0 ... SECTION_SETTINGS = 4). */
    public static final int[] FOOTER_BUTTONS = {R.id.footer_home, R.id.footer_bulletins, R.id.footer_sold,
            R.id.footer_messages, R.id.footer_settings};

    public final AppComponent services = App.getInstance().getComponent();
    public final EventTracker analytics = services.getEventTracker();
    public final UrlFactory urlFactory = services.urlFactory();
    public final Context context = this;
    public final Context appContext = App.getInstance();
    public final Activity host = this;

    public final Handler handler = new MainHandler();
    public final Runnable showChecker = () -> setVisibility(R.id.checker, View.VISIBLE);

    public Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(DEFAULT_LAYOUT);
        // Screens opened with the TRANSITION_* extras slide in over a fading caller, and fade out on close.
        if (getIntent().hasExtra(DeepLinks.PREFIX + ".extra.TRANSITION_ENTER")) {
            overridePendingTransition(getIntent().getIntExtra(DeepLinks.PREFIX + ".extra.TRANSITION_ENTER", 0),
                    getIntent().getIntExtra(DeepLinks.PREFIX + ".extra.TRANSITION_EXIT", 0));
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (getIntent().hasExtra(DeepLinks.PREFIX + ".extra.TRANSITION_EXIT")) {
            overridePendingTransition(0, getIntent().getIntExtra(DeepLinks.PREFIX + ".extra.TRANSITION_EXIT", 0));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        onStarted();
    }

    @Override
    public void onStop() {
        onStopped();
        super.onStop();
    }

    public void onStarted() {
    }

    public void onStopped() {
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(showChecker);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setContentLayout(int layoutId) {
        setContentView(layoutId);
        toolbar = findViewById(R.id.toolbarLayout);
        setSupportActionBar(toolbar);
        setNavigationMode(NAVIGATION_MODE_DEFAULT);
        for (int i = 0; i < FOOTER_BUTTONS.length; i++) {
            View button = findViewById(FOOTER_BUTTONS[i]);
            final int section = i;
            if (button != null) button.setOnClickListener(v -> startActivity(MainActivity.createIntent(this, section)));
        }
    }

    public void setNavigationMode(int mode) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayOptions(mode);
    }

    public void setFooterVisibility(int visibility) {
        View footer = findViewById(R.id.footer);
        View content = findViewById(R.id.content_frame);
        if (footer == null || content == null) return;
        footer.setVisibility(visibility);
        // Only a shown footer needs the content to stop above it.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) content.getLayoutParams();
        if (params.getBehavior() instanceof MarginBottomScrollingViewBehavior) {
            MarginBottomScrollingViewBehavior behavior = (MarginBottomScrollingViewBehavior) params.getBehavior();
            behavior.handler.removeCallbacks(behavior.updater);
        }
        params.setBehavior(visibility == View.VISIBLE
                ? new MarginBottomScrollingViewBehavior() : new AppBarLayout.ScrollingViewBehavior());
        params.bottomMargin = 0;
        content.setLayoutParams(params);
    }

    public void setScreenTitle(CharSequence title) {
        setTitle(title);
    }

    public void setSubtitle(CharSequence subtitle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setSubtitle(subtitle);
    }

    /** Root of the content: never null once the layout is set. */
    public View getContentView() {
        return findViewById(android.R.id.content);
    }

    public void showToast(int messageRes) {
        Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show();
    }

    public boolean startActivitySafe(Intent intent) {
        return SysUtils.startActivitySafe(this, intent);
    }

    public boolean isCheckerShown() {
        View checker = findViewById(R.id.checker);
        return checker != null && checker.getVisibility() == View.VISIBLE;
    }

    public void hideChecker() {
        handler.removeCallbacks(showChecker);
        setVisibility(R.id.checker, View.GONE);
    }

    /** The checker shows after this many seconds; 0 cancels it. */
    public void setCheckerDelay(int seconds) {
        handler.removeCallbacks(showChecker);
        if (seconds > 0) handler.postDelayed(showChecker, seconds * 1000L);
    }

    public final void setVisibility(int viewId, int visibility) {
        View view = findViewById(viewId);
        if (view != null) view.setVisibility(visibility);
    }

    public Fragment findFragment(int id) {
        return getSupportFragmentManager().findFragmentById(id);
    }

    public Fragment findFragment(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    public void addFragment(int containerId, Fragment fragment) {
        getSupportFragmentManager().beginTransaction().add(containerId, fragment).commitNow();
    }

    public void replaceFragment(int containerId, Fragment fragment, boolean addToBackStack) {
        if (addToBackStack) {
            getSupportFragmentManager().beginTransaction().replace(containerId, fragment).addToBackStack(null).commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commitNow();
        }
    }

    public LoaderManager supportLoaderManager() {
        return LoaderManager.getInstance(this);
    }

    /** The "app_pref" settings; its "notifications" switch turns pushes on and off. */
    public SharedPreferences getPushSettings() {
        return services.getAppPreferences();
    }
}
