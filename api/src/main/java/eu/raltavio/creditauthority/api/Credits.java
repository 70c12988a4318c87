package eu.raltavio.creditauthority.api;

import eu.raltavio.creditauthority.core.model.CreditValidationResult;
import eu.raltavio.creditauthority.core.model.CustomerId;
import eu.raltavio.creditauthority.runtime.api.CreditManager;

import java.util.Objects;

/**
 * Host-facing credit client limited to trusted import and one-shot charge execution.
 */
public final class Credits {

    /**
     * The customer is fixed when the client is built; every charge uses it.
     */
    private final CreditManager manager;
    private final CustomerId customerId;

    /**
     * Creates the client.
     *
     * @param manager internal manager implementation
     * @param customerId customer consuming credits
     */
    Credits(final CreditManager manager, final CustomerId customerId) {
        this.manager = Objects.requireNonNull(manager, "manager");
        this.customerId = Objects.requireNonNull(customerId, "customerId");
    }

    /**
     * Imports a signed credit pack.
     *
     * @param serializedPack provider-signed pack
     * @return validation result
     */
    public CreditValidationResult importPack(final byte[] serializedPack) {
        // The bytes are handed to the manager unchanged. Signature checking and validation happen
        // there.
        return manager.importCreditPack(serializedPack);
    }

    /**
     * Creates a one-shot charge for the configured customer.
     *
     * @return one-shot credit charge facade
     */
    public CreditCharge charge() {
        // Each call returns a new charge with the default run id. Call runId() on it to record a
        // different id.
        return new CreditCharge(manager, customerId);
    }
}
