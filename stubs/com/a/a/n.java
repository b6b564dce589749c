/*
 * Stand-in for Volley's Response listeners under the obfuscated names the app calls.
 */
package com.a.a;

public class n {

    /** Response listener. */
    public interface b<T> {
        void a(T response);
    }

    /** Error listener. */
    public interface a {
        void a(s error);
    }
}
