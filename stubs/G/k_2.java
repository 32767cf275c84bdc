// Stand-in for the analytics library's tracker (Tracker) under its obfuscated name; a(boolean) =
// enableAutoActivityTracking.
package G;

public class k_2 {

    public void a(boolean enabled) {
    }
}
