package midenex.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

// RSA encryption to the server and AES encryption under session keys
public class CryptoHelper {

    // encrypts plain with the server's RSA public key, given in its X.509-encoded form
    public byte[] asymEncrypt(byte[] serverPubKey, byte[] plain) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(serverPubKey)));
        return cipher.doFinal(plain);
    }

    // encrypts plain under key with a fresh random iv, returning int len(c) | c | int len(iv) | iv
    public byte[] symEncrypt(SecretKey key, byte[] plain) throws GeneralSecurityException, IOException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] c = cipher.doFinal(plain);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HashHelper.WriteInt(out, c.length);
        out.write(c);
        HashHelper.WriteInt(out, iv.length);
        out.write(iv);
        return out.toByteArray();
    }

    public byte[] symDecrypt(SecretKey key, byte[] c, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        return cipher.doFinal(c);
    }
}
