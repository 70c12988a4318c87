package eu.raltavio.creditauthority.core.model;

/**
 * Why a credit pack was rejected on import.
 */
public enum ECreditValidationFailureReason {
    PRODUCT_MISMATCH,
    CUSTOMER_MISMATCH,
    EXPIRED,
    DEPLOYMENT_MISMATCH,
    SIGNATURE_INVALID
}
