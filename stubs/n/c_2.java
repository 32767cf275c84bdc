// Stand-in for a library's null-safe equals (obfuscated name n.c_2.a).
package n;

public class c_2 {

    public static boolean a(Object first, Object second) {
        return first == second || (first != null && first.equals(second));
    }
}
