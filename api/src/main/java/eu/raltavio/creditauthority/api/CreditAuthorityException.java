package eu.raltavio.creditauthority.api;

/**
 * Runtime failure that wraps a rejected credit-protected operation.
 */
public final class CreditAuthorityException extends RuntimeException {

    /**
     * Fixed serial version for the serialized form of this exception.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message exception message
     * @param cause original credit failure
     */
    public CreditAuthorityException(final String message, final Throwable cause) {
        // The cause is kept so callers can reach the original credit failure through getCause().
        super(message, cause);
    }
}
