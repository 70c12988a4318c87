/*
 * Implements ClockProvider so that now() returns the instant fixed at construction, which makes
 * time-dependent behaviour repeatable in tests.
 */
package eu.raltavio.creditauthority.testkit;

import eu.raltavio.creditauthority.core.port.ClockProvider;

import java.time.Instant;
import java.util.Objects;

public final class FixedClockProvider implements ClockProvider {
    private final Instant now;

    public FixedClockProvider(final Instant now) {
        this.now = Objects.requireNonNull(now, "now");
    }

    @Override
    public Instant now() {
        return now;
    }
}
