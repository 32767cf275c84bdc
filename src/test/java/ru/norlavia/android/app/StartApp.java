/*
 * Launches the app, either as from the launcher or through IntentDispatchActivity for a URL in the
 * "url" system property. It lets the screen load, then writes a text dump of the visible views and
 * a PNG of the window into target/start. When the dispatcher starts another activity of the app,
 * that one is launched in turn. When it sends the URL outside the app, only that intent is
 * written.
 */
package ru.norlavia.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import ru.norlavia.android.app.ui.activity.IntentDispatchActivity;

/**
 * The start command (README "Start"): `./start [URL]`. Not a test: surefire's default patterns
 * leave it out of `mvn test`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        // An empty default means no URL, which selects the launcher intent.
        String url = System.getProperty("url", "");
        File dir = new File("target/start");
        // The result of mkdirs is ignored; it is also false when the folder already exists.
        dir.mkdirs();
        // The text file is opened before launching, so every path below, including the early
        // return, writes into it and closes it.
        try (PrintWriter out = new PrintWriter(new File(dir, "screen.txt"), "UTF-8")) {
            Activity activity = launch(url.isEmpty()
                    ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                    : IntentDispatchActivity.createIntent(context, Uri.parse(url)));
            if (activity instanceof IntentDispatchActivity) {
                // The dispatcher hands the URL to its screen and finishes.
                Intent next = shadowOf(activity).getNextStartedActivity();
                // An intent without a component cannot be built as an activity here, so it is
                // printed and the method stops.
                if (next == null || next.getComponent() == null) {
                    out.println("Opens outside the app: " + next);
                    return;
                }
                activity = launch(next);
            }
            // The screen's loaders read from the API server stand-in in the background.
            for (int i = 0; i < 60; i++) {
                // Sixty rounds of 50 ms give background loads about 3 seconds, with main-thread
                // callbacks delivered on every round.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            out.println("Screen: " + activity.getClass().getName());
            out.println("Title: " + activity.getTitle());
            View decor = activity.getWindow().getDecorView();
            printTexts(decor, out);

            // The bitmap takes the decor view's laid-out size. NATIVE graphics mode makes draw
            // produce real pixels at xhdpi, two pixels per dp.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File(dir, "screen.png");
            try (FileOutputStream file = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
            }
            out.println("Screenshot: " + png.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        }
    }

    static Activity launch(Intent intent) throws ClassNotFoundException {
        // The class is loaded by name, so any activity the intent names can be built and taken
        // through setup().
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    static void printTexts(View view, PrintWriter out) {
        // A view that is not shown is skipped together with everything under it.
        if (!view.isShown()) {
            return;
        }
        // A WebView is reported by its URL and title. Because it is a ViewGroup, its children are
        // still walked below.
        if (view instanceof WebView) {
            out.println("Web page: " + ((WebView) view).getUrl() + " " + ((WebView) view).getTitle());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
