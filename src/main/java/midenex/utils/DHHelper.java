package midenex.utils;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// holds one Diffie-Hellman key pair and derives the key it shares with the other side
public class DHHelper {

    KeyPair keyPair;

    // a fresh 2048-bit key pair, for the side that starts the exchange
    public DHHelper() throws GeneralSecurityException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("DH");
        gen.initialize(2048);
        keyPair = gen.generateKeyPair();
    }

    // a key pair on the parameters that the other side sent, for the side that answers
    public DHHelper(DHParameterSpec spec) throws GeneralSecurityException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("DH");
        gen.initialize(spec);
        keyPair = gen.generateKeyPair();
    }

    public DHParameterSpec getParameterSpec() {
        return ((DHPublicKey) keyPair.getPublic()).getParams();
    }

    public PublicKey getPublicKey() {
        return keyPair.getPublic();
    }

    // JDK 17 refuses generateSecret(algorithm), so the key is the SHA-256 of the shared secret
    public SecretKey doFinal(PublicKey otherKey, String algorithm) throws GeneralSecurityException {
        KeyAgreement agreement = KeyAgreement.getInstance("DH");
        agreement.init(keyPair.getPrivate());
        agreement.doPhase(otherKey, true);
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), algorithm);
    }
}
