// Stand-in for an obfuscated helper of an outside library that its callers use as a statement on
// any object: it accepts every argument and has no effect.
package android.support.v4.media.session;

public final class b_2 {
    public static void a(Object o) {
    }
}
