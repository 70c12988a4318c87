package eu.raltavio.creditauthority.core.port;

import eu.raltavio.creditauthority.core.model.ProductCode;

import java.security.PublicKey;

/**
 * Looks up the issuer key that verifies a product's credit packs.
 */
@FunctionalInterface
public interface PublicKeyProvider {

    /**
     * Returns the verification key of the product.
     *
     * @param productCode product code
     * @return public verification key
     */
    PublicKey publicKey(ProductCode productCode);
}
