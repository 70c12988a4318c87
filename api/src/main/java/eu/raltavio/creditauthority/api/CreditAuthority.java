package eu.raltavio.creditauthority.api;

import eu.raltavio.creditauthority.core.model.CustomerId;
import eu.raltavio.creditauthority.core.model.ProductCode;
import eu.raltavio.creditauthority.core.port.CreditAuthorityStore;
import eu.raltavio.creditauthority.runtime.api.CreditManagerConfig;
import eu.raltavio.creditauthority.runtime.internal.DefaultCreditManager;

import java.security.PublicKey;
import java.time.Instant;
import java.util.Optional;

/**
 * Entry point for the host-facing credit-consumption API.
 */
public final class CreditAuthority {

    /**
     * No instances are created; the static configure() is the only entry point.
     */
    private CreditAuthority() {
    }

    /**
     * Starts configuring a credit authority facade.
     *
     * @return new builder
     */
    public static Builder configure() {
        return new Builder();
    }

    /**
     * Collects the settings needed to build a {@link Credits} client.
     */
    public static final class Builder {
        /**
         * Each setting starts empty so that build() can tell an unset value apart and name it in
         * its error.
         */
        private Optional<ProductCode> productCode = Optional.empty();
        private Optional<CustomerId> customerId = Optional.empty();
        private Optional<PublicKey> publicKey = Optional.empty();
        private Optional<CreditAuthorityStore> store = Optional.empty();

        private Builder() {
        }

        /**
         * Sets the product code.
         *
         * @param productCode product owning the credit balance
         * @return builder with product code set
         */
        public Builder product(final String productCode) {
            // The string is converted at this call, so anything ProductCode.of rejects fails here
            // rather than in build().
            this.productCode = Optional.of(ProductCode.of(productCode));
            return this;
        }

        /**
         * Sets the customer id.
         *
         * @param customerId customer consuming credits
         * @return builder with customer id set
         */
        public Builder customer(final String customerId) {
            this.customerId = Optional.of(CustomerId.of(customerId));
            return this;
        }

        /**
         * Sets the public key used to verify credit packs.
         *
         * @param publicKey public counterpart of the credit issuer private key
         * @return builder with public key set
         * @throws NullPointerException if publicKey is null
         */
        public Builder publicKey(final PublicKey publicKey) {
            // Optional.of throws NullPointerException for a null key, which gives the behaviour
            // documented above.
            this.publicKey = Optional.of(publicKey);
            return this;
        }

        /**
         * Sets the persistent store used by this configured client.
         *
         * @param store credit store
         * @return builder with store set
         * @throws NullPointerException if store is null
         */
        public Builder store(final CreditAuthorityStore store) {
            this.store = Optional.of(store);
            return this;
        }

        /**
         * Builds the credit client from the collected settings.
         *
         * @return credit client facade
         * @throws IllegalStateException if a required setting is missing
         */
        public Credits build() {
            // The checks run in this order, so when several settings are missing, only the first
            // one (product) is reported.
            final ProductCode resolvedProductCode = productCode.orElseThrow(() -> new IllegalStateException("product is required."));
            final CustomerId resolvedCustomerId = customerId.orElseThrow(() -> new IllegalStateException("customer is required."));
            final PublicKey resolvedPublicKey = publicKey.orElseThrow(() -> new IllegalStateException("publicKey is required."));
            final CreditAuthorityStore resolvedStore = store.orElseThrow(() -> new IllegalStateException("store is required."));
            // The key lookup ignores its argument and always returns the one configured key, so
            // every pack is verified against it. Instant::now reads the clock on each call instead
            // of fixing a time at build.
            final DefaultCreditManager manager = new DefaultCreditManager(
                    new CreditManagerConfig(
                            resolvedProductCode,
                            resolvedCustomerId,
                            Optional.empty(),
                            false,
                            resolvedStore,
                            ignored -> resolvedPublicKey,
                            new JdkEd25519SignatureService(),
                            Instant::now));
            // The customer is given to both the manager and the client, so every charge uses this
            // builder's customer.
            return new Credits(manager, resolvedCustomerId);
        }
    }
}
