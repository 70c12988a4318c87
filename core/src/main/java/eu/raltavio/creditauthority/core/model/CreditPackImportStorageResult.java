package eu.raltavio.creditauthority.core.model;

import java.util.Objects;

/**
 * What a store did with an imported pack.
 *
 * @param packId pack id
 * @param duplicate true when the pack had been imported before and no credits were added
 */
public record CreditPackImportStorageResult(CreditPackId packId, boolean duplicate) {

    /**
     * Creates the result.
     */
    public CreditPackImportStorageResult {
        Objects.requireNonNull(packId, "packId");
    }

    /**
     * The pack was stored with its credits.
     *
     * @param packId pack id
     * @return storage result
     */
    public static CreditPackImportStorageResult imported(final CreditPackId packId) {
        return new CreditPackImportStorageResult(packId, false);
    }

    /**
     * The pack was stored before; nothing was added.
     *
     * @param packId pack id
     * @return storage result
     */
    public static CreditPackImportStorageResult alreadyImported(final CreditPackId packId) {
        return new CreditPackImportStorageResult(packId, true);
    }
}
