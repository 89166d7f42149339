/*
 * Immutable pair of a booking key and its phase code, meant to hold one of the BookingPhase
 * values; nothing here checks the code's range.
 */
package com.dorsavia.android.driver.event;

/** Posted (sticky) when a booking's phase changes. */
public class BookingStatusEvent {

    private final String bookingPk;
    private final int state;

    public BookingStatusEvent(String bookingPk, int state) {
        this.bookingPk = bookingPk;
        this.state = state;
    }

    public String getBookingPk() {
        return bookingPk;
    }

    public int getState() {
        return state;
    }
}
