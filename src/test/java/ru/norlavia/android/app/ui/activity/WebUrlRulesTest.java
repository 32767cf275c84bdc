package ru.norlavia.android.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.norlavia.android.app.ui.activity.AuthActivityTest.follow;
import static ru.norlavia.android.app.ui.activity.AuthActivityTest.loaded;
import static ru.norlavia.android.app.ui.activity.AuthActivityTest.open;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.norlavia.android.app.AppTestBase;
import ru.norlavia.android.app.ui.edit.BulletinWebAddActivity;
import ru.norlavia.android.app.ui.edit.BulletinWebEditActivity;
import ru.norlavia.android.app.ui.edit.ResumeWebPrepareActivity;

public class WebUrlRulesTest extends AppTestBase {

    /** "load" when the page loads the link in place, else "stop"; then what the screen started. */
    static String route(WebViewActivity activity, String url) {
        shadowOf(activity).clearNextStartedActivities();
        String result = follow(activity, url) ? "load" : "stop";
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? result : result + " " + (next.getComponent() != null
                ? next.getComponent().getClassName().replaceAll(".*\\.", "") : next.getAction());
    }

    @Test
    public void screensKeepOnlyTheirOwnUrls() {
        PersonalEditActivity personal = loaded(open(PersonalEditActivity.class, "https://board.example/personal/edit"));
        assertEquals("load", route(personal, "https://oauth.vk.com/authorize?client_id=1"));
        assertEquals("load", route(personal, "https://board.example/sign/fauth/vk"));
        assertEquals("stop", route(personal, "https://notvk.com/authorize"));
        assertEquals("stop com.google.android.gms.auth.GOOGLE_SIGN_IN",
                route(personal, "https://accounts.google.com/o/oauth2/auth?client_id=c1"));
        assertEquals("stop BulletinViewActivity", route(personal, "https://board.example/bulletin/5"));

        EmailConfirmationActivity email = open(EmailConfirmationActivity.class,
                "https://board.example/personal/email_confirmation?code=9");
        assertEquals("load", route(email, "https://other.example/anything"));

        VerifyCaptchaActivity verify = loaded(open(VerifyCaptchaActivity.class, "https://board.example/verify?back=%2F"));
        assertEquals("load", route(verify, "https://board.example/verify?step=2"));
        assertEquals("load", route(verify, "https://board.example/cars/"));
        assertEquals("stop", route(verify, "https://other.example/"));
        assertTrue(verify.isFinishing());

        // A link with a native screen opens that screen only; the add form stays in place.
        BulletinWebAddActivity add = open(BulletinWebAddActivity.class, "https://board.example/adding?type=car");
        assertEquals("load", route(add, "https://board.example/adding/step2"));
        assertEquals("load", route(add, "https://board.example/bulletin/service-configure?id=5"));
        assertEquals("stop BulletinViewActivity", route(add, "https://board.example/bulletin/5"));
        assertEquals("stop DirViewActivity", route(add, "https://board.example/cars/"));

        BulletinWebEditActivity edit = open(BulletinWebEditActivity.class, "https://board.example/bulletin/42/edit");
        assertEquals("load", route(edit, "https://classifieds.example/bulletin/42/edit?step=photos"));
        assertEquals("stop BulletinWebEditActivity", route(edit, "https://classifieds.example/bulletin/43/edit"));

        String start = "https://board.example/resume/prepare";
        ResumeWebPrepareActivity resume = Robolectric.buildActivity(ResumeWebPrepareActivity.class,
                ResumeWebPrepareActivity.createIntent(context, start, null)).setup().get();
        assertEquals("load", route(resume, start));
        assertEquals("stop DirViewActivity", route(resume, start + "?step=2"));
    }
}
