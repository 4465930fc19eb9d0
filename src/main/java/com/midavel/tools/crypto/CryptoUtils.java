/*
 * Builds AES-256 and RSA ciphers, loads RSA keys from X.509 or PKCS#8 encoded streams or from
 * serialized modulus/exponent pairs, and runs byte arrays through a cipher chunk by chunk. The
 * usual path is a key (createSecretKeySpecAES256 or a loaded RSA key), then createCipherAES256 or
 * createCipherRSA, then crypt or cryptRsa, which both delegate to the private crypt loop.
 * saveRsaKey and loadRsaKey share a stream layout: modulus first, then exponent, as two serialized
 * BigInteger objects.
 */
package com.midavel.tools.crypto;

import android.support.annotation.NonNull;

import com.midavel.tools.Asserts;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

public class CryptoUtils {

    /**
     * Thrown by createCipherRSA so callers get one checked type instead of three JCA exceptions.
     */
    public static class CipherCreateException extends Exception {

        public CipherCreateException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Wraps every read, parse or write failure in the key load and save methods below.
     */
    public static class KeyIoException extends Exception {
        public KeyIoException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static enum CipherMode {
        ENCRYPT,
        DECRYPT
    }


    /**
     * The string's bytes in the platform default charset are cut or zero-padded to exactly 32
     * bytes. For example, "abc" yields 3 bytes followed by 29 zeros, and a 40-byte string keeps
     * only its first 32.
     */
    public static SecretKeySpec createSecretKeySpecAES256(@NonNull String key) {
        Asserts.assertNotNull(key, "password");
        final int keyLength = 32; // AES-256
        final byte[] keyBytes = Arrays.copyOf(key.getBytes(), keyLength);
        return new SecretKeySpec(keyBytes, 0, keyLength, "AES");
    }

    public static Cipher createCipherAES256(@NonNull CipherMode cipherMode, @NonNull SecretKeySpec secretKeySpec)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        Asserts.assertNotNull(cipherMode, "cipherMode");
        Asserts.assertNotNull(secretKeySpec, "secretKeySpec");
        final Cipher cipher = Cipher.getInstance("AES/ECB/ZeroBytePadding");
        // Any mode other than ENCRYPT maps to decryption.
        int opmode = cipherMode == CipherMode.ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        cipher.init(opmode, secretKeySpec);
        return cipher;
    }

    /**
     * Unlike the AES variant, this wraps checked exceptions and does no null checks; a null
     * cipherMode compares unequal to ENCRYPT and so selects decryption.
     */
    public static Cipher createCipherRSA(@NonNull CipherMode cipherMode, @NonNull Key key) throws CipherCreateException {
        final Cipher cipher;
        try {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            int opmode = cipherMode == CipherMode.ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            cipher.init(opmode, key);
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e) { throw new CipherCreateException("failed to create RSA cipher", e); }

        return cipher;
    }

    @NonNull
    public static PublicKey loadRsaPublicKey(@NonNull InputStream inputStream) throws KeyIoException {
        final PublicKey publicKey;
        try {
            // Reads the whole stream into memory and does not close it, so the caller owns the
            // stream.
            final X509EncodedKeySpec keySpec = new X509EncodedKeySpec(IOUtils.toByteArray(inputStream));
            final KeyFactory kf = KeyFactory.getInstance("RSA");
            publicKey = kf.generatePublic(keySpec);
        } catch (Exception e) {
            e.printStackTrace();
            throw new KeyIoException("failed to load an RSA key", e);
        }
        return publicKey;
    }

    @NonNull
    public static PrivateKey loadRsaPrivateKey(@NonNull InputStream inputStream) throws KeyIoException {
        final PrivateKey privateKey;
        try {

            // Expects the DER bytes of a PKCS#8 private key.
            final PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(IOUtils.toByteArray(inputStream));
            final KeyFactory kf = KeyFactory.getInstance("RSA");
            privateKey = kf.generatePrivate(keySpec);
        } catch (Exception e) {
            e.printStackTrace();
            throw new KeyIoException("failed to load an RSA key", e);
        }
        return privateKey;
    }

    /**
     * Reads the modulus and exponent in the order saveRsaKey wrote them and passes both to the
     * given class's (BigInteger, BigInteger) constructor. This lets RSAPublicKeySpec and
     * RSAPrivateKeySpec share the method.
     */
    @NonNull
    public static <T_KeySpec> T_KeySpec loadRsaKey(@NonNull ObjectInputStream inputStream, @NonNull Class<T_KeySpec> outputKeySpecClass) throws KeyIoException {
        Asserts.assertNotNull(inputStream, "inputStream");
        Asserts.assertNotNull(outputKeySpecClass, "keySpecClass");

        // The exception is held rather than rethrown inside the catch, so a single KeyIoException
        // is raised after the try.
        Exception exception = null;
        KeySpec keySpec = null;

        try {
            final BigInteger modulus = (BigInteger)inputStream.readObject();
            final BigInteger exponent = (BigInteger)inputStream.readObject();
            final Constructor<T_KeySpec> constructor = outputKeySpecClass.getConstructor(BigInteger.class, BigInteger.class);
            keySpec = (KeySpec)constructor.newInstance(modulus, exponent);
        } catch (FileNotFoundException e) {
            exception = e;
        } catch (IOException | ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            exception = e;
        }

        if (exception != null) {
            throw new KeyIoException("failed to save RSA key", exception);
        }

        return outputKeySpecClass.cast(keySpec);
    }

    /**
     * A public spec stores its public exponent and a private spec its private exponent. Any other
     * KeySpec raises IllegalArgumentException, which escapes unwrapped because only IOException is
     * caught. Nothing is flushed here.
     */
    public static void saveRsaKey(@NonNull ObjectOutputStream outputStream, @NonNull KeySpec keySpec) throws KeyIoException {
        Asserts.assertNotNull(outputStream, "outputStream");
        Asserts.assertNotNull(keySpec, "keySpec");

        Exception exception = null;

        try {
            final BigInteger modulus;
            final BigInteger exponent;

            if (keySpec instanceof RSAPublicKeySpec) {
                modulus = ((RSAPublicKeySpec)keySpec).getModulus();
                exponent = ((RSAPublicKeySpec)keySpec).getPublicExponent();
            } else if (keySpec instanceof RSAPrivateKeySpec) {
                modulus = ((RSAPrivateKeySpec)keySpec).getModulus();
                exponent = ((RSAPrivateKeySpec)keySpec).getPrivateExponent();
            } else {
                throw new IllegalArgumentException("keySpec");
            }

            outputStream.writeObject(modulus);
            outputStream.writeObject(exponent);
        } catch (IOException e) {
            exception = e;
        }

        if (exception != null) {
            throw new KeyIoException("failed to save RSA key", exception);
        }
    }

    /**
     * Chunk size comes from the cipher itself; for AES that is 16 bytes.
     */
    public static byte[] crypt(@NonNull Cipher cipher, @NonNull byte[] data)
            throws BadPaddingException, ShortBufferException, IllegalBlockSizeException {
        return crypt(cipher, cipher.getBlockSize(), data);
    }

    public static byte[] cryptRsa(@NonNull CipherMode cipherMode, @NonNull Cipher cipher, @NonNull byte[] data)
            throws BadPaddingException, ShortBufferException, IllegalBlockSizeException {
        // a 1024-bit key takes at most 117 bytes of PKCS#1 v1.5 payload and gives 128-byte blocks
        final int blockSize = cipherMode == CipherMode.ENCRYPT ? 117 : 128;
        return crypt(cipher, blockSize, data);
    }

    /**
     * Each chunk gets its own doFinal call, so it is processed independently. Example with
     * blockSize 117 and 300 bytes: remainder is 66 and blockCount is 3. Chunks start at offsets 0,
     * 117 and 234, with lengths 117, 117 and 66. Empty data gives blockCount 0 and returns an
     * empty array without calling the cipher. A blockSize of 0 throws ArithmeticException at the
     * modulo.
     */
    private static byte[] crypt(@NonNull Cipher cipher, int blockSize, @NonNull byte[] data)
            throws BadPaddingException, ShortBufferException, IllegalBlockSizeException {
        Asserts.assertArgumentNotNull(cipher, "cipher");
        Asserts.assertArgumentNotNull(data, "data");

        final int inBlockSize = blockSize;
        // The output buffer reserves this bound for every chunk, including a shorter last one.
        final int outBlockSize = cipher.getOutputSize(inBlockSize);
        final int dataLength = data.length;
        final int remainder = dataLength % inBlockSize;
        final int blockCount = dataLength / inBlockSize + (remainder > 0 ?  1 : 0);
        final byte[] result = new byte[blockCount * outBlockSize];
        int totalBytesWritten = 0;

        for (int i = 0; i < blockCount; ++i) {
            final int bytesWritten = cipher.doFinal(data, i * inBlockSize, (i == blockCount - 1 && remainder > 0 ? remainder : inBlockSize), result, totalBytesWritten);
            totalBytesWritten += bytesWritten;
        }

        // Trims the buffer because decryption or padding can write fewer bytes than the reserved
        // bound.
        return Arrays.copyOf(result, totalBytesWritten);
    }
}
