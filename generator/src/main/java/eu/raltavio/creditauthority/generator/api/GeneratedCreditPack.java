package eu.raltavio.creditauthority.generator.api;

import java.util.Arrays;
import java.util.Objects;

/**
 * Generated binary credit pack output.
 *
 * @param serializedPack serialized binary credit pack
 * @param fileExtension file extension used for persisted credit packs
 */
public record GeneratedCreditPack(byte[] serializedPack, String fileExtension) {

    /**
     * Creates generated credit pack output.
     */
    public GeneratedCreditPack {
        Objects.requireNonNull(serializedPack, "serializedPack");
        fileExtension = Objects.requireNonNull(fileExtension, "fileExtension");
        // Copying here and in the accessor means neither the caller's array nor a returned array
        // can change the stored bytes.
        serializedPack = Arrays.copyOf(serializedPack, serializedPack.length);
    }

    /**
     * Returns a defensive copy of the serialized binary credit pack.
     *
     * @return serialized binary credit pack
     */
    @Override
    public byte[] serializedPack() {
        return Arrays.copyOf(serializedPack, serializedPack.length);
    }
}
