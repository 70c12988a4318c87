package eu.raltavio.creditauthority.core.port;

import eu.raltavio.creditauthority.core.model.ProductCode;

import java.security.PrivateKey;

/**
 * Looks up the issuer key that signs a product's credit packs.
 */
@FunctionalInterface
public interface PrivateKeyProvider {

    /**
     * Returns the signing key of the product.
     *
     * @param productCode product code
     * @return private signing key
     */
    PrivateKey privateKey(ProductCode productCode);
}
