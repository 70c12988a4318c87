package eu.raltavio.creditauthority.core.model;

import java.util.Objects;

/**
 * Product that owns a credit balance and the key that signs its packs.
 *
 * @param value non-blank product code
 */
public record ProductCode(String value) {

    /**
     * Creates the product code.
     *
     * @throws NullPointerException if value is null
     * @throws IllegalArgumentException if value is blank
     */
    public ProductCode {
        Objects.requireNonNull(value, "value");
        if (value.isBlank()) {
            throw new IllegalArgumentException("Product code must not be blank.");
        }
    }

    /**
     * Creates the product code from its text.
     *
     * @param value non-blank product code
     * @return product code
     */
    public static ProductCode of(final String value) {
        return new ProductCode(value);
    }
}
