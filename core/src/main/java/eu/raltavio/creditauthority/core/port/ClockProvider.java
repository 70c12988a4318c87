package eu.raltavio.creditauthority.core.port;

import java.time.Instant;

/**
 * Source of the current instant for expiry checks and audit records.
 */
@FunctionalInterface
public interface ClockProvider {

    /**
     * Returns the current instant.
     *
     * @return current instant
     */
    Instant now();
}
