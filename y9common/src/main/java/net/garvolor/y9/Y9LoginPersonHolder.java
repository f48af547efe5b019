/*
 * Keeps one value per thread, and clear drops only the calling thread's value.
 */
package net.garvolor.y9;

public class Y9LoginPersonHolder {

    private static final ThreadLocal<Object> HOLDER = new ThreadLocal<>();

    public static void clear() {
        HOLDER.remove();
    }
}
