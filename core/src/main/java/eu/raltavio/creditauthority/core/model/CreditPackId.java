package eu.raltavio.creditauthority.core.model;

import java.util.Objects;

/**
 * Identifier of a signed credit pack.
 *
 * @param value non-blank credit pack id
 */
public record CreditPackId(String value) {

    /**
     * Creates the credit pack id.
     *
     * @throws NullPointerException if value is null
     * @throws IllegalArgumentException if value is blank
     */
    public CreditPackId {
        Objects.requireNonNull(value, "value");
        if (value.isBlank()) {
            throw new IllegalArgumentException("Credit pack id must not be blank.");
        }
    }

    /**
     * Creates the credit pack id from its text.
     *
     * @param value non-blank credit pack id
     * @return credit pack id
     */
    public static CreditPackId of(final String value) {
        return new CreditPackId(value);
    }
}
