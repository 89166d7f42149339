/*
 * Immutable carrier of a driver status code; nothing here gives the codes a meaning or limits
 * their range.
 */
package com.dorsavia.android.driver.event;

/** Posted (sticky) when the driver's status changes. */
public class DriverStatusEvent {

    private final int state;

    public DriverStatusEvent(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
