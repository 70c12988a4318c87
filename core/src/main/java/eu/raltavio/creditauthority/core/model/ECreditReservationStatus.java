package eu.raltavio.creditauthority.core.model;

/**
 * Settlement state of a credit reservation.
 */
public enum ECreditReservationStatus {
    RESERVED,
    CONSUMED,
    RELEASED
}
