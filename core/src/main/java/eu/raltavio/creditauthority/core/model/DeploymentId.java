package eu.raltavio.creditauthority.core.model;

import java.util.Objects;

/**
 * Deployment that a credit pack is bound to, such as a machine fingerprint's hex digest.
 *
 * @param value non-blank deployment id
 */
public record DeploymentId(String value) {

    /**
     * Creates the deployment id.
     *
     * @throws NullPointerException if value is null
     * @throws IllegalArgumentException if value is blank
     */
    public DeploymentId {
        Objects.requireNonNull(value, "value");
        if (value.isBlank()) {
            throw new IllegalArgumentException("Deployment id must not be blank.");
        }
    }

    /**
     * Creates the deployment id from its text.
     *
     * @param value non-blank deployment id
     * @return deployment id
     */
    public static DeploymentId of(final String value) {
        return new DeploymentId(value);
    }
}
