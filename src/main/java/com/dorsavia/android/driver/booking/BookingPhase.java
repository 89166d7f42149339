/*
 * Integer codes for the booking phases, with one range check: isActive is true for ACCEPTED
 * through ON_TRIP (1 to 4), so NONE, COMPLETED, CANCELLED and any unknown code are inactive.
 */
package com.dorsavia.android.driver.booking;

/** The phases of a booking, as the booking status events carry them. */
public final class BookingPhase {

    public static final int NONE = 0;
    public static final int ACCEPTED = 1;
    public static final int ARRIVING = 2;
    public static final int ARRIVED = 3;
    public static final int ON_TRIP = 4;
    public static final int COMPLETED = 5;
    public static final int CANCELLED = 6;

    /** From acceptance until the trip ends the driver's fixes belong to the booking. */
    public static boolean isActive(int phase) {
        return phase >= ACCEPTED && phase <= ON_TRIP;
    }
}
