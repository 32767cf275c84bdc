package ru.norlavia.android.app.ui.activity;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.norlavia.android.app.AppTestBase;

public class SmokeTest extends AppTestBase {
    @Test
    public void launcherStarts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity);
    }
}
