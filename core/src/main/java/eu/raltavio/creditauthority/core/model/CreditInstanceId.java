package eu.raltavio.creditauthority.core.model;

import java.util.Objects;

/**
 * Identifier of one available credit.
 *
 * @param value non-blank credit instance id
 */
public record CreditInstanceId(String value) {

    /**
     * Creates the credit instance id.
     *
     * @throws NullPointerException if value is null
     * @throws IllegalArgumentException if value is blank
     */
    public CreditInstanceId {
        Objects.requireNonNull(value, "value");
        if (value.isBlank()) {
            throw new IllegalArgumentException("Credit instance id must not be blank.");
        }
    }

    /**
     * Creates the credit instance id from its text.
     *
     * @param value non-blank credit instance id
     * @return credit instance id
     */
    public static CreditInstanceId of(final String value) {
        return new CreditInstanceId(value);
    }
}
