package eu.raltavio.creditauthority.generator.cli;

import eu.raltavio.creditauthority.core.model.CreditPackId;
import eu.raltavio.creditauthority.core.model.CreditPackPayload;
import eu.raltavio.creditauthority.core.model.CustomerId;
import eu.raltavio.creditauthority.core.model.DeploymentId;
import eu.raltavio.creditauthority.core.model.ProductCode;
import eu.raltavio.creditauthority.generator.api.CreditPackGenerator;
import eu.raltavio.creditauthority.generator.api.GeneratedCreditPack;
import eu.raltavio.creditauthority.generator.internal.JdkKeyPairGeneratorService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Optional;

/**
 * Small command-line entry point for generating Ed25519 key pairs and binary credit packs.
 */
public final class CreditAuthorityGeneratorMain {

    /**
     * Key algorithm used to load the private signing key.
     */
    private static final String KEY_ALGORITHM = "Ed25519";

    /**
     * Runs the generator from a command line.
     *
     * @param args command arguments
     */
    public static void main(final String[] args) {
        new CreditAuthorityGeneratorMain().run(args);
    }

    /**
     * Executes one generator command.
     *
     * @param args command arguments
     * @return generated pack when a signed pack was produced
     */
    public Optional<GeneratedCreditPack> run(final String[] args) {
        final Optional<GeneratedCreditPack> result;
        // The argument count must match exactly. A known command with the wrong count falls
        // through to the usage error below.
        if (args.length == 3 && "generate-key-pair".equals(args[0])) {
            writeKeyPair(args);
            // Key generation produces no pack, so nothing is returned.
            result = Optional.empty();
        } else if (args.length == 9 && "generate-pack".equals(args[0])) {
            result = Optional.of(generatePack(args));
        } else {
            throw new IllegalArgumentException(
                    "Expected generate-key-pair <private-key-file> <public-key-file> or "
                            + "generate-pack <private-key-file> <pack-file> <pack-id> <product-code> "
                            + "<customer-id> <deployment-id|-> <credit-amount> <expires-at|->."
            );
        }
        return result;
    }

    /**
     * Writes one generated key pair to disk.
     *
     * @param args command arguments
     */
    private static void writeKeyPair(final String[] args) {
        final KeyPair keyPair = new JdkKeyPairGeneratorService().generateKeyPair();
        // The private key is written in its PKCS#8 encoding, which readPrivateKey expects. The
        // public key is written in its X.509 encoding.
        writeFile(Path.of(args[1]), keyPair.getPrivate().getEncoded());
        writeFile(Path.of(args[2]), keyPair.getPublic().getEncoded());
    }

    /**
     * Generates and writes one signed binary credit pack.
     *
     * @param args command arguments
     * @return generated pack
     */
    private static GeneratedCreditPack generatePack(final String[] args) {
        // The key is loaded first, so a missing or malformed key file aborts before the pack file
        // is touched.
        final PrivateKey privateKey = readPrivateKey(Path.of(args[1]));
        final Path packFile = Path.of(args[2]);
        // "-" means no deployment id. Any other value goes through DeploymentId.of.
        final Optional<DeploymentId> deploymentId = "-".equals(args[6])
                ? Optional.empty()
                : Optional.of(DeploymentId.of(args[6]));
        // "-" means no expiry. Otherwise an ISO-8601 instant with a Z offset is required, and any
        // other form throws DateTimeParseException.
        final Optional<Instant> expiresAt = "-".equals(args[8])
                ? Optional.empty()
                : Optional.of(Instant.parse(args[8]));
        final CreditPackPayload payload = new CreditPackPayload(
                ProductCode.of(args[4]),
                CustomerId.of(args[5]),
                deploymentId,
                Integer.parseInt(args[7]),
                expiresAt
        );
        // issuedAt is taken from the current clock, so two runs with the same arguments produce
        // different pack bytes.
        final GeneratedCreditPack generatedPack = new CreditPackGenerator().generate(
                CreditPackId.of(args[3]),
                payload,
                privateKey,
                Instant.now()
        );
        // The path is used as given; the ".cap" extension is not appended. The file is written
        // only after signing has succeeded.
        writeFile(packFile, generatedPack.serializedPack());
        return generatedPack;
    }

    /**
     * Reads one PKCS#8 private key from disk.
     *
     * @param privateKeyFile private key file
     * @return private key
     */
    private static PrivateKey readPrivateKey(final Path privateKeyFile) {
        try {
            final PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Files.readAllBytes(privateKeyFile));
            return KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(keySpec);
        } catch (final IOException exception) {
            // Read failures and key-format failures are reported with different messages.
            throw new IllegalStateException("Unable to read private key file.", exception);
        } catch (final GeneralSecurityException exception) {
            throw new IllegalStateException("Unable to load private key file.", exception);
        }
    }

    /**
     * Writes file bytes without exposing checked IO exceptions.
     *
     * @param path target path
     * @param content file content
     */
    private static void writeFile(final Path path, final byte[] content) {
        try {
            // With no open options, an existing file is truncated and overwritten, and a missing
            // one is created.
            Files.write(path, content);
        } catch (final IOException exception) {
            throw new IllegalStateException("Unable to write generator output file.", exception);
        }
    }
}
