// Stand-in for the analytics library's tracker (Tracker) under its obfuscated name; a(boolean) =
// enableAutoActivityTracking.
package G;

import java.util.HashMap;
import java.util.Map;

public class k_2 {

    public final Map<String, Boolean> settings = new HashMap<>();

    public void a(boolean enabled) {
        settings.put("ga_autoActivityTracking", enabled);
    }
}
