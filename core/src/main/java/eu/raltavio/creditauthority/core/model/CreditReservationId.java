package eu.raltavio.creditauthority.core.model;

import java.util.Objects;

/**
 * Identifier of one credit reservation.
 *
 * @param value non-blank credit reservation id
 */
public record CreditReservationId(String value) {

    /**
     * Creates the credit reservation id.
     *
     * @throws NullPointerException if value is null
     * @throws IllegalArgumentException if value is blank
     */
    public CreditReservationId {
        Objects.requireNonNull(value, "value");
        if (value.isBlank()) {
            throw new IllegalArgumentException("Credit reservation id must not be blank.");
        }
    }

    /**
     * Creates the credit reservation id from its text.
     *
     * @param value non-blank credit reservation id
     * @return credit reservation id
     */
    public static CreditReservationId of(final String value) {
        return new CreditReservationId(value);
    }
}
