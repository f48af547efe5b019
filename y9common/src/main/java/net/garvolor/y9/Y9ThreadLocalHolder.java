/*
 * Keeps one value per thread, and clear removes only the calling thread's copy.
 */
package net.garvolor.y9;

public class Y9ThreadLocalHolder {

    private static final ThreadLocal<Object> HOLDER = new ThreadLocal<>();

    public static void clear() {
        HOLDER.remove();
    }
}
