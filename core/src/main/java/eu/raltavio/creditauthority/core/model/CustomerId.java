package eu.raltavio.creditauthority.core.model;

import java.util.Objects;

/**
 * Customer that owns a credit balance.
 *
 * @param value non-blank customer id
 */
public record CustomerId(String value) {

    /**
     * Creates the customer id.
     *
     * @throws NullPointerException if value is null
     * @throws IllegalArgumentException if value is blank
     */
    public CustomerId {
        Objects.requireNonNull(value, "value");
        if (value.isBlank()) {
            throw new IllegalArgumentException("Customer id must not be blank.");
        }
    }

    /**
     * Creates the customer id from its text.
     *
     * @param value non-blank customer id
     * @return customer id
     */
    public static CustomerId of(final String value) {
        return new CustomerId(value);
    }
}
