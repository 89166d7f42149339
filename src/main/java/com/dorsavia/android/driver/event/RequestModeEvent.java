/*
 * Immutable carrier of one int mode; nothing here restricts it to the two values named above.
 */
package com.dorsavia.android.driver.event;

/** A request from the app to the location service: 99 stops it, 2 forces an upload. */
public class RequestModeEvent {

    private final int mode;

    public RequestModeEvent(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
