// Stand-in for the analytics library's singleton (GoogleAnalytics) under its obfuscated name:
// i() = getInstance, g() = enableAutoActivityReports, k() = newTracker from an XML
// configuration. No analytics service is reached.
package G;

import android.app.Application;
import android.content.Context;

public class c_2 {

    public static c_2 instance;

    public static synchronized c_2 i(Context context) {
        if (instance == null) {
            instance = new c_2();
        }
        return instance;
    }

    public void g(Application application) {
    }

    public k_2 k(int xmlRes) {
        return new k_2();
    }
}
