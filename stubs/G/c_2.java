// Stand-in for the analytics library's singleton (GoogleAnalytics) under its obfuscated name:
// i() = getInstance, g() = enableAutoActivityReports, k() = newTracker from an XML
// configuration. No analytics service is reached.
package G;

import android.app.Application;
import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class c_2 {

    public static c_2 instance;

    public final Context context;
    public Application reportedApplication;

    public c_2(Context context) {
        this.context = context;
    }

    public static synchronized c_2 i(Context context) {
        if (instance == null) {
            instance = new c_2(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Activities of this application are reported.
     */
    public void g(Application application) {
        reportedApplication = application;
    }

    /**
     * A tracker set up from the bool entries of the XML resource.
     */
    public k_2 k(int xmlRes) {
        k_2 tracker = new k_2();
        try (XmlResourceParser parser = context.getResources().getXml(xmlRes)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "bool".equals(parser.getName())) {
                    String name = parser.getAttributeValue(null, "name");
                    tracker.settings.put(name, Boolean.parseBoolean(parser.nextText().trim()));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Bad tracker configuration", e);
        }
        return tracker;
    }
}
