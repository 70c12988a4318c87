/*
 * Drives the generator's command-line entry point through its two commands, generate-key-pair and
 * generate-pack. It then checks what lands on disk and in the returned result. A key pair must be
 * written before generate-pack can read the private key file. The written pack is read back with
 * CreditPackGenerator, and its signature is checked with Ed25519SignatureService against the
 * X.509-encoded public key file. A wrong argument count must end in the usage error.
 */
package eu.raltavio.creditauthority.generator.cli;

import eu.raltavio.creditauthority.core.model.CreditPack;
import eu.raltavio.creditauthority.core.model.DeploymentId;
import eu.raltavio.creditauthority.generator.api.CreditPackGenerator;
import eu.raltavio.creditauthority.generator.internal.Ed25519SignatureService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CreditAuthorityGeneratorMainTest {

    @TempDir
    Path directory;

    @Test
    void generateKeyPairWritesAPrivateAndAPublicKeyFile() {
        final Path privateKey = directory.resolve("issuer.key");
        final Path publicKey = directory.resolve("issuer.pub");

        // The key-pair command returns an empty Optional, unlike generate-pack, whose result
        // carries the serialized pack.
        final Optional<?> result = new CreditAuthorityGeneratorMain().run(
                new String[] {"generate-key-pair", privateKey.toString(), publicKey.toString()});

        assertTrue(result.isEmpty());
        assertTrue(Files.isRegularFile(privateKey));
        assertTrue(Files.isRegularFile(publicKey));
    }

    @Test
    void generatePackWritesASignedPackThatReadsBackWithTheArguments() throws Exception {
        final Path privateKey = directory.resolve("issuer.key");
        final Path publicKey = directory.resolve("issuer.pub");
        final Path packFile = directory.resolve("pack.cap");
        final CreditAuthorityGeneratorMain main = new CreditAuthorityGeneratorMain();
        // generate-pack reads the private key from this file, so the key pair has to exist first.
        main.run(new String[] {"generate-key-pair", privateKey.toString(), publicKey.toString()});

        // Arguments after the command are: private key path, output path, pack id, product code,
        // customer id, deployment id, credit amount and expiry as an ISO-8601 instant.
        main.run(new String[] {"generate-pack", privateKey.toString(), packFile.toString(),
            "pack-1", "product-a", "customer-b", "deployment-c", "7", "2030-01-02T03:04:05Z"});

        final CreditPackGenerator generator = new CreditPackGenerator();
        final CreditPack pack = generator.deserialize(Files.readAllBytes(packFile));
        assertEquals("pack-1", pack.id().value());
        assertEquals("product-a", pack.payload().productCode().value());
        assertEquals("customer-b", pack.payload().customerId().value());
        assertEquals(Optional.of(DeploymentId.of("deployment-c")), pack.payload().deploymentId());
        assertEquals(7, pack.payload().creditAmount());
        assertEquals(Optional.of(Instant.parse("2030-01-02T03:04:05Z")), pack.payload().expiresAt());
        // The public key file holds the X.509 encoding, which KeyFactory turns back into an
        // Ed25519 key.
        final PublicKey key = KeyFactory.getInstance("Ed25519")
                .generatePublic(new X509EncodedKeySpec(Files.readAllBytes(publicKey)));
        // The pack stores its signature as Base64 text, so it is decoded before verification.
        final byte[] signature = Base64.getDecoder().decode(pack.signature());
        final Ed25519SignatureService signatureService = new Ed25519SignatureService();
        // Verification runs over the canonical payload bytes, which shows the generator signed
        // exactly those bytes.
        assertTrue(signatureService.verify(generator.canonicalPayloadBytes(pack), signature, key));
        // Moving issuedAt by a single nanosecond must break the signature, which proves the issue
        // time is among the signed bytes.
        final byte[] tampered = generator.canonicalPayloadBytes(new CreditPack(
                pack.id(), pack.payload(), pack.signature(), pack.issuedAt().plusNanos(1)));
        assertFalse(signatureService.verify(tampered, signature, key));
    }

    @Test
    void generatePackWithoutDeploymentAndExpiryLeavesBothEmpty() {
        final Path privateKey = directory.resolve("issuer.key");
        final CreditAuthorityGeneratorMain main = new CreditAuthorityGeneratorMain();
        main.run(new String[] {"generate-key-pair", privateKey.toString(), directory.resolve("issuer.pub").toString()});

        // A "-" in the deployment or expiry position means absent. The test takes the bytes from
        // the returned result instead of reading the output file.
        final byte[] written = main.run(new String[] {"generate-pack", privateKey.toString(),
            directory.resolve("pack.cap").toString(), "pack-2", "product-a", "customer-b", "-", "3", "-"})
                .orElseThrow()
                .serializedPack();

        final CreditPack pack = new CreditPackGenerator().deserialize(written);
        assertTrue(pack.payload().deploymentId().isEmpty());
        assertTrue(pack.payload().expiresAt().isEmpty());
    }

    @Test
    void aWrongArgumentCountEndsInTheUsageError() {
        // Two arguments are too few for generate-pack, so run throws the usage message, which
        // begins with the first command's name.
        final IllegalArgumentException failure = assertThrows(IllegalArgumentException.class,
                () -> new CreditAuthorityGeneratorMain().run(new String[] {"generate-pack", "issuer.key"}));

        assertTrue(failure.getMessage().startsWith("Expected generate-key-pair"));
    }
}
