/*
 * Encrypts and decrypts data for an encryption type with 32-byte keys. Each call first derives an
 * encryption key and an integrity key from the base key and the key usage. The data plus a 16-byte
 * confounder runs through the block cipher, and a 12-byte truncated HMAC is appended on encryption
 * or checked on decryption. Key derivation folds a constant to 16 bytes, chains cipher blocks up
 * to 30 bytes and widens them to 32 in addParityBits; password keys pass through pbkdf2 first. The
 * static mac field is shared state: each HMAC copies its algorithm and provider, so it must be set
 * before computeTruncatedHmac runs.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Only the encrypt and decrypt forms that take a keyUsage do any work. decrypt stores its result
 * on the instance, so concurrent decrypts on one instance overwrite each other's result.
 */
public final class Aes256CtsHmacSha1 extends EncryptionTypeBase {
    private static final int VALUE_1_PRIVATE = 1;
    public static final int VALUE_1 = 1;
    public static final int VALUE_2 = 2;
    public static final int VALUE_3 = 3;
    public static final int VALUE_4 = 4;
    public static final int VALUE_5 = 5;
    public static final int VALUE_6 = 6;
    public static final int VALUE_7 = 7;
    public static final int VALUE_8 = 8;
    public static final int VALUE_9 = 9;
    public static final int VALUE_10 = 10;
    public static final int VALUE_11 = 11;
    public static final int VALUE_12 = 12;
    public static final int VALUE_13 = 13;
    public static final int VALUE_14 = 14;
    public static final int VALUE_15 = 15;
    public static final int VALUE_16 = 16;
    public static final int VALUE_17 = 17;
    public static final int VALUE_18 = 18;
    public static final int VALUE_19 = 19;
    public static final int VALUE_20 = 20;
    public static final int VALUE_21 = 21;
    public static final int VALUE_22 = 22;
    public static final int VALUE_23 = 23;
    public static final int VALUE_24 = 24;
    private static final int VALUE_24_ALIAS = 24;
    public static final byte MARKER_BYTE_99 = -103;
    /**
     * Fifth byte of the derivation constant for the encryption key (-86 is 0xAA); encrypt and
     * decrypt both read it through this field.
     */
    public static final byte ENCRYPTION_KEY_TAG = -86;
    /**
     * Fifth byte of the derivation constant for the integrity key (85 is 0x55), written over the
     * same slot the encryption tag used.
     */
    public static final byte INTEGRITY_KEY_TAG = 85;
    /**
     * Matches the key-length checks, but those use the literal 32, so editing this field alone
     * changes no behaviour here.
     */
    public static final int KEY_LENGTH = 32;
    /**
     * Length of the block-chained output in deriveKeyRaw before addParityBits widens it to 32
     * bytes.
     */
    public static final int SEED_LENGTH = 30;
    public static final int BLOCK_SIZE = 16;
    public static final int MAC_LENGTH = 12;
    public static final int CHECKSUM_LENGTH = 12;
    /**
     * Mirrors the literals in deriveKeyIterated, where a count of 1000000 or more is replaced with
     * 4096.
     */
    public static final int DEFAULT_ITERATIONS = 4096;
    public static final int MAX_ITERATIONS = 1000000;
    /**
     * One Mac for the whole class, across all instances and threads. encrypt, decrypt, pbkdf2 and
     * computeHmacWith reassign it, and computeTruncatedHmac only reads its algorithm and provider
     * to build a fresh Mac.
     */
    public static Mac mac = null;
    /**
     * Sixteen zero bytes, used whenever a caller passes a null ivec; nothing here writes into it.
     */
    private static final byte[] ZERO_IV = new byte[BLOCK_SIZE];
    private static HexDumpEncoder hexEncoder = new HexDumpEncoder();
    /**
     * Lookup table read by index: 18 names the Mac algorithm, 20 the cipher and its key algorithm,
     * 1 the HMAC key algorithm, 23 the charset, and the rest build debug and error text.
     */
    private static String[] messages = new String[]{unscrambleToString(scrambleChars("")), unscrambleToString(scrambleChars("")),
            unscrambleToString(scrambleChars("")), unscrambleToString(scrambleChars("")),
            unscrambleToString(scrambleChars("")), unscrambleToString(scrambleChars("")),
            unscrambleToString(scrambleChars("")), unscrambleToString(scrambleChars("")),
            unscrambleToString(scrambleChars("")), unscrambleToString(scrambleChars("")),
            unscrambleToString(scrambleChars("")), unscrambleToString(scrambleChars("")),
            unscrambleToString(scrambleChars("")), unscrambleToString(scrambleChars("")), unscrambleToString(scrambleChars("")),
            unscrambleToString(scrambleChars("")), unscrambleToString(scrambleChars("")),
            unscrambleToString(scrambleChars("")), unscrambleToString(scrambleChars("")),
            unscrambleToString(scrambleChars("")), unscrambleToString(scrambleChars("")), unscrambleToString(scrambleChars("")),
            unscrambleToString(scrambleChars("")), unscrambleToString(scrambleChars("")), unscrambleToString(scrambleChars("")),
            unscrambleToString(scrambleChars("")),
            unscrambleToString(scrambleChars("")), unscrambleToString(scrambleChars("")),
            unscrambleToString(scrambleChars("")), unscrambleToString(scrambleChars(""))};
    /**
     * Prepended to every debug line this class writes.
     */
    private static String debugPrefix = unscrambleToString(scrambleChars(""));

    @Override
    public int eType() {
        // Same number that keyType returns.
        return 18;
    }

    /**
     * Null until a decrypt succeeds, then replaced by each later successful decrypt; a failed MAC
     * check leaves the previous value in place.
     */
    private byte[] decryptedPayload = null;

    @Override
    public final byte[] decryptedData(byte[] decipherText) {
        // Ignores its argument and returns whatever the last successful decrypt stored.
        return this.decryptedPayload;
    }

    @Override
    public int confounderSize() {
        // Matches the 16 bytes encrypt prepends and decrypt strips.
        return 16;
    }

    @Override
    public int minimumPadSize() {
        return 0;
    }

    @Override
    public int blockSize() {
        return 16;
    }

    @Override
    public byte[] calculateChecksum(byte[] baseKey, int keyUsage) throws KrbCryptoException {
        return null;
    }

    @Override
    public int checksumSize() {
        return -1;
    }

    @Override
    public int checksumType() {
        return -1;
    }

    @Override
    public int keyType() {
        return 18;
    }

    @Override
    public int keySize() {
        return 32;
    }

    @Override
    public final byte[] encrypt(byte[] plainText, byte[] ivec, byte[] key) throws KrbCryptoException {
        // These forms without a key usage always throw; the return below only satisfies the
        // compiler.
        I18NException.throwUnsupportedOperationException(messages[2]);
        return null;
    }

    @Override
    public final void decrypt(byte[] cipherText, byte[] ivec, byte[] key) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(messages[2]);
    }

    @Override
    public final byte[] encrypt(byte[] plainText, byte[] key) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(messages[2]);
        return null;
    }

    @Override
    public final void decrypt(byte[] cipherText, byte[] key) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(messages[2]);
    }

    @Override
    public final void decrypt(byte[] cipherText, byte[] key, int keyUsage) throws KrbApErrException, KrbCryptoException {
        // A null ivec is replaced with ZERO_IV inside the four-argument form.
        this.decrypt(cipherText, key, null, keyUsage);
    }

    @Override
    public final void decrypt(byte[] cipherText, byte[] key, byte[] ivec, int keyUsage) throws KrbApErrException, KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug dbg = new Krb5Debug(messages[12] + Thread.currentThread().getName() + messages[8]);
            dbg.out(Krb5Debug.CRYPTO, debugPrefix + messages[27] + keyUsage);
        }
        // Runs before any key material is derived, so a bad key or ivec length fails without
        // touching the cipher.
        this.validateArguments(cipherText, key, ivec, keyUsage);
        // Input shorter than the 12-byte MAC is rejected; exactly 12 bytes leaves an empty
        // encrypted part.
        if (cipherText.length < 12) {
            I18NException.throwIllegalArgumentException(messages[24]);
        }
        if (ivec == null) {
            ivec = ZERO_IV;
        }
        byte[] rawDerivedKey = null;
        byte[] integrityKey = null;
        try {
            // Four big-endian usage bytes plus a tag byte; keyUsage 3 gives 00 00 00 03 AA for the
            // encryption key and 00 00 00 03 55 for the integrity key.
            byte[] usageBytes = new byte[5];
            Aes256CtsHmacSha1.writeIntBigEndian(keyUsage, usageBytes);
            // The trailing 12 bytes are the MAC; a 60-byte input splits into 48 encrypted bytes
            // and a 12-byte MAC.
            int encryptedLength = cipherText.length - 12;
            byte[] encryptedData = new byte[encryptedLength];
            System.arraycopy(cipherText, 0, encryptedData, 0, encryptedLength);
            usageBytes[4] = ENCRYPTION_KEY_TAG;
            rawDerivedKey = Aes256CtsHmacSha1.deriveKeyRaw(key, usageBytes);
            // Mode 2 is Cipher.DECRYPT_MODE.
            byte[] confounderPlusPlaintext = Aes256CtsHmacSha1.cipherCbc(encryptedData, ivec, rawDerivedKey, 2);
            byte[] expectedMac = new byte[12];
            System.arraycopy(cipherText, encryptedLength, expectedMac, 0, 12);
            usageBytes[4] = INTEGRITY_KEY_TAG;
            integrityKey = Aes256CtsHmacSha1.deriveKeyRaw(key, usageBytes);
            // Must be set before computeTruncatedHmac, which copies this Mac's algorithm and
            // provider.
            mac = Mac.getInstance(messages[18]);
            // The MAC covers the decrypted confounder, plaintext and padding, the same bytes
            // encrypt fed to the HMAC.
            byte[] computedMac = Aes256CtsHmacSha1.computeTruncatedHmac(confounderPlusPlaintext, integrityKey);
            if (!Arrays.equals(computedMac, expectedMac)) {
                if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                    Krb5Debug dbg = new Krb5Debug(messages[12] + Thread.currentThread().getName() + messages[8]);
                    dbg.out(Krb5Debug.CRYPTO, debugPrefix + messages[25]);
                    dbg.out(Krb5Debug.CRYPTO, debugPrefix + messages[28] + new HexDumpEncoder().encodeBuffer(expectedMac));
                }
                // Thrown before decryptedPayload is assigned, so the stored result stays unchanged
                // on a bad MAC.
                throw new KrbApErrException(31);
            }
            if (confounderPlusPlaintext.length < 16) {
                throw new KrbApErrException(31, messages[26], null);
            }
            // strip the 16-byte confounder
            byte[] plainText = new byte[confounderPlusPlaintext.length - 16];
            // Any zero padding added by encrypt stays in the result. A 20-byte plaintext comes
            // back as 32 bytes: 48 decrypted minus the 16-byte confounder, ending in 12 zeros.
            System.arraycopy(confounderPlusPlaintext, 16, plainText, 0, plainText.length);
            this.decryptedPayload = plainText;
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug dbg = new Krb5Debug(messages[12] + Thread.currentThread().getName() + messages[8]);
                dbg.out(Krb5Debug.CRYPTO, debugPrefix + messages[29] + this.decryptedPayload.length + " bytes");
            }
        }
        catch (KrbCryptoException krbCryptoException) {
            // KrbCryptoException passes through as is; every other exception is rewrapped with its
            // toString text.
            throw krbCryptoException;
        }
        catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        finally {
            // Runs on success and failure alike. A key stays null, and is skipped, when derivation
            // failed before producing it.
            if (rawDerivedKey != null) {
                Arrays.fill(rawDerivedKey, (byte) 0);
            }
            if (integrityKey != null) {
                Arrays.fill(integrityKey, (byte) 0);
            }
        }
    }

    @Override
    public final byte[] encrypt(byte[] plainText, byte[] key, int keyUsage) throws KrbCryptoException {
        // A null ivec becomes ZERO_IV in the four-argument form.
        return this.encrypt(plainText, key, null, keyUsage);
    }

    @Override
    public final byte[] encrypt(byte[] plainText, byte[] key, byte[] ivec, int keyUsage) throws KrbCryptoException {
        byte[] ciphertext;
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug dbg = new Krb5Debug(messages[12] + Thread.currentThread().getName() + messages[8]);
            dbg.out(Krb5Debug.CRYPTO, debugPrefix + messages[17] + keyUsage);
        }
        // No minimum length: an empty plaintext encrypts to one 16-byte block holding only the
        // confounder, plus the MAC.
        this.validateArguments(plainText, key, ivec, keyUsage);
        if (ivec == null) {
            ivec = ZERO_IV;
        }
        byte[] rawDerivedKey = null;
        byte[] integrityKey = null;
        try {
            byte[] usageBytes = new byte[5];
            // Same constant layout as decrypt; the tag byte is overwritten between the two
            // derivations.
            Aes256CtsHmacSha1.writeIntBigEndian(keyUsage, usageBytes);
            usageBytes[4] = ENCRYPTION_KEY_TAG;
            rawDerivedKey = Aes256CtsHmacSha1.deriveKeyRaw(key, usageBytes);
            usageBytes[4] = INTEGRITY_KEY_TAG;
            integrityKey = Aes256CtsHmacSha1.deriveKeyRaw(key, usageBytes);
            // Padding depends only on the plaintext length, since the 16-byte confounder does not
            // change the remainder. Twenty bytes leaves remainder 4, so 12 pad bytes and 48 in
            // total; 32 bytes needs no padding.
            int confounderPlaintextRemainder = plainText.length % 16;
            int numberOfPaddingBytes = confounderPlaintextRemainder != 0 ? 16 - confounderPlaintextRemainder : 0;
            byte[] confounder = ConfounderGenerator.bytes(16);
            byte[] confounderPlusPlaintextPlusPadding = new byte[confounder.length + plainText.length + numberOfPaddingBytes];
            System.arraycopy(confounder, 0, confounderPlusPlaintextPlusPadding, 0, confounder.length);
            System.arraycopy(plainText, 0, confounderPlusPlaintextPlusPadding, confounder.length, plainText.length);
            if (numberOfPaddingBytes != 0) {
                // New Java arrays are already zero, so this fill only restates the padding value.
                Arrays.fill(confounderPlusPlaintextPlusPadding, confounder.length + plainText.length, confounderPlusPlaintextPlusPadding.length, (byte) 0);
            }
            // Mode 1 is Cipher.ENCRYPT_MODE.
            byte[] encryptedData = Aes256CtsHmacSha1.cipherCbc(confounderPlusPlaintextPlusPadding, ivec, rawDerivedKey, 1);
            mac = Mac.getInstance(messages[18]);
            // The HMAC is taken over the unencrypted confounder, plaintext and padding, not over
            // the cipher output.
            byte[] computedMac = Aes256CtsHmacSha1.computeTruncatedHmac(confounderPlusPlaintextPlusPadding, integrityKey);
            // Output is cipher output followed by the MAC; 48 encrypted bytes give 60 in total,
            // the layout decrypt splits apart.
            ciphertext = new byte[encryptedData.length + computedMac.length];
            System.arraycopy(encryptedData, 0, ciphertext, 0, encryptedData.length);
            System.arraycopy(computedMac, 0, ciphertext, encryptedData.length, computedMac.length);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug dbg = new Krb5Debug(messages[12] + Thread.currentThread().getName() + messages[8]);
                String dmp = hexEncoder.encodeBuffer(ciphertext);
                dbg.out(Krb5Debug.CRYPTO, debugPrefix + messages[16] + dmp);
            }
        }
        catch (KrbCryptoException krbCryptoException) {
            throw krbCryptoException;
        }
        catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        finally {
            if (rawDerivedKey != null) {
                Arrays.fill(rawDerivedKey, (byte) 0);
            }
            if (integrityKey != null) {
                Arrays.fill(integrityKey, (byte) 0);
            }
        }
        return ciphertext;
    }

    private void validateArguments(byte[] buf, byte[] key, byte[] ivec, int keyUsage) {
        // A null ivec is allowed here and replaced by callers. A non-null ivec and the key must
        // have exact lengths of 16 and 32.
        if (buf == null) {
            I18NException.throwIllegalArgumentException(messages[15]);
        }
        if (key == null) {
            I18NException.throwIllegalArgumentException(messages[7]);
        }
        if (key.length != 32) {
            I18NException.throwIllegalArgumentException(messages[13], new Integer[]{new Integer(32), new Integer(key.length)});
        }
        if (ivec != null && ivec.length != 16) {
            I18NException.throwIllegalArgumentException(messages[14], new Integer[]{new Integer(16), new Integer(ivec.length)});
        }
    }

    public static final byte[] cipherCbc(byte[] plaintext, byte[] ivec, byte[] key, int mode) throws KrbCryptoException {
        try {
            // The same table entry names both the cipher transformation and the key algorithm. A
            // new Cipher and SecureRandom are made on each call, so no cipher state carries over
            // between calls.
            Cipher cipher = Cipher.getInstance(messages[20]);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, messages[20]);
            if (ivec == null) {
                ivec = ZERO_IV;
            }
            cipher.init(mode, secretKeySpec, new IvParameterSpec(ivec), new SecureRandom());
            // doFinal processes the whole buffer in one go.
            byte[] ciphertext = cipher.doFinal(plaintext);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug dbg = new Krb5Debug(messages[12] + Thread.currentThread().getName() + messages[8]);
                dbg.out(Krb5Debug.CRYPTO, debugPrefix + messages[19] + ciphertext.length + " bytes");
            }
            return ciphertext;
        }
        catch (Exception e) {
            // Any provider or padding failure surfaces as KrbCryptoException.
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    static final byte[] computeHmacWith(byte[] data, byte[] key, Mac mac) throws KrbCryptoException {
        // Replaces the shared Mac for all later callers, not only this computation.
        Aes256CtsHmacSha1.mac = mac;
        return Aes256CtsHmacSha1.computeTruncatedHmac(data, key);
    }

    // HMAC of data under key with a new Mac of the shared Mac's algorithm, cut to 12 bytes
    static final byte[] computeTruncatedHmac(byte[] data, byte[] key) throws KrbCryptoException {
        byte[] rawHmac = null;
        try {
            SecretKeySpec sckey = new SecretKeySpec(key, messages[1]);
            // If the shared mac is still null, the resulting NullPointerException is caught below
            // and rewrapped.
            Mac hmac = Mac.getInstance(mac.getAlgorithm(), mac.getProvider());
            hmac.init(sckey);
            hmac.update(data);
            rawHmac = hmac.doFinal();
        }
        catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        // Keeps the first 12 bytes of the full HMAC and wipes the full-length result.
        byte[] result = new byte[12];
        System.arraycopy(rawHmac, 0, result, 0, 12);
        Arrays.fill(rawHmac, (byte) 0);
        if (result.length != 12) {
            throw new KrbCryptoException(messages[0], new Integer[]{new Integer(result.length), new Integer(12)});
        }
        return result;
    }

    static final void writeIntBigEndian(int n, byte[] buffer) {
        // Fills only the first four slots, leaving buffer[4] for the caller's tag; 3 becomes 00 00
        // 00 03 and -1 becomes FF FF FF FF.
        buffer[0] = (byte)(n >>> 24);
        buffer[1] = (byte)(n >>> 16);
        buffer[2] = (byte)(n >>> 8);
        buffer[3] = (byte)n;
    }

    private static final byte[] intToBytes(int n) {
        // Same big-endian layout as writeIntBigEndian, in a new four-byte array with no tag byte.
        byte[] bytes = new byte[4];
        bytes[0] = (byte)(n >>> 24);
        bytes[1] = (byte)(n >>> 16);
        bytes[2] = (byte)(n >>> 8);
        bytes[3] = (byte)n;
        return bytes;
    }

    public static final byte[] deriveKeyIterated(String pswdStr, String saltStr, int iterationCount) throws KrbCryptoException {
        // Only the password is required; a null salt makes pbkdf2 use the block index alone as the
        // HMAC input.
        if (pswdStr == null) {
            I18NException.throwIllegalArgumentException(messages[3]);
        }
        char[] pswd = pswdStr.toCharArray();
        char[] salt = null;
        if (saltStr != null) {
            salt = saltStr.toCharArray();
        }
        int iter = iterationCount;
        // Counts of 1000000 or more fall back to 4096; smaller counts, including zero and
        // negatives, pass through unchanged.
        if (iter >= 1000000) {
            iter = 4096;
        }
        // The 32-byte pbkdf2 output is used as a base key and run once more through deriveKeyRaw
        // with a fixed string constant.
        byte[] pbkdf2Key = Aes256CtsHmacSha1.pbkdf2(pswd, salt, iter, 32);
        return Aes256CtsHmacSha1.deriveKeyWithString(pbkdf2Key, "kerberos");
    }

    public static final byte[] deriveKeyDefault(String pswdStr) throws KrbCryptoException {
        // Same as deriveKey with a null salt.
        return Aes256CtsHmacSha1.deriveKeyIterated(pswdStr, null, 4096);
    }

    public static final byte[] deriveKey(String pswdStr, String saltStr) throws KrbCryptoException {
        return Aes256CtsHmacSha1.deriveKeyIterated(pswdStr, saltStr, 4096);
    }

    public static final byte[] deriveKeyWithString(byte[] baseKey, String constant) throws KrbCryptoException {
        byte[] constantBytes = null;
        if (constant == null) {
            I18NException.throwIllegalArgumentException(messages[9]);
        }
        try {
            // If the charset named by the table fails for any reason, the platform default
            // encoding is used instead.
            constantBytes = constant.getBytes(messages[23]);
        }
        catch (Exception e) {
            constantBytes = constant.getBytes();
        }
        return Aes256CtsHmacSha1.deriveKeyRaw(baseKey, constantBytes);
    }

    public static final byte[] deriveKeyWithUsage(byte[] baseKey, int keyUsage) throws KrbCryptoException {
        // Uses four bytes with no tag, so its result differs from the keys encrypt and decrypt
        // derive for the same usage.
        byte[] usageBytes = Aes256CtsHmacSha1.intToBytes(keyUsage);
        return Aes256CtsHmacSha1.deriveKeyRaw(baseKey, usageBytes);
    }

    public static final byte[] deriveKeyRaw(byte[] baseKey, byte[] constantBytes) throws KrbCryptoException {
        // The base key must be exactly 32 bytes. The constant may be any length, since it is
        // folded to 16 bytes below.
        if (baseKey == null) {
            I18NException.throwIllegalArgumentException(messages[7]);
        }
        if (constantBytes == null) {
            I18NException.throwIllegalArgumentException(messages[9]);
        }
        if (baseKey.length != 32) {
            I18NException.throwIllegalArgumentException(messages[13], new Integer[]{new Integer(32), new Integer(baseKey.length)});
        }
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug dbg = new Krb5Debug(messages[12] + Thread.currentThread().getName() + messages[8]);
            dbg.out(Krb5Debug.CRYPTO, debugPrefix + messages[10] + baseKey.length + " bytes");
            String dmp = hexEncoder.encodeBuffer(constantBytes);
            dbg.out(Krb5Debug.CRYPTO, debugPrefix + messages[6] + dmp);
        }
        byte[] ciphertext = null;
        byte[] keyBytes = new byte[30];
        byte[] folded;
        // A 16-byte constant is used as is; any other length, such as the 5-byte usage constant,
        // goes through NFold first.
        if (constantBytes.length == 16) {
            folded = new byte[16];
            System.arraycopy(constantBytes, 0, folded, 0, 16);
        } else {
            NFold nfold = new NFold(constantBytes);
            folded = nfold.fold(16);
        }
        // chain block encryptions of the folded constant until 30 bytes are filled
        int n = 0;
        // Each pass encrypts the previous 16-byte block under the base key with a zero IV. For 30
        // bytes, pass one copies 16 bytes and feeds them back; pass two has 14 left and copies
        // just those.
        while (n < keyBytes.length) {
            ciphertext = Aes256CtsHmacSha1.cipherCbc(folded, null, baseKey, 1);
            if (keyBytes.length - n <= 16) {
                System.arraycopy(ciphertext, 0, keyBytes, n, keyBytes.length - n);
                break;
            }
            System.arraycopy(ciphertext, 0, keyBytes, n, 16);
            System.arraycopy(ciphertext, 0, folded, 0, 16);
            n += 16;
        }
        // Wipes the last cipher block and the working constant once the 30 bytes are filled.
        Arrays.fill(folded, (byte) 0);
        Arrays.fill(ciphertext, (byte) 0);
        // Widens the 30-byte result to the 32-byte key size.
        byte[] rSeedKey = Aes256CtsHmacSha1.addParityBits(keyBytes);
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug dbg = new Krb5Debug(messages[12] + Thread.currentThread().getName() + messages[8]);
            dbg.out(Krb5Debug.CRYPTO, debugPrefix + messages[11] + rSeedKey.length + " bytes");
        }
        return rSeedKey;
    }

    // password-based derivation built on the 12-byte truncated HMAC
    private static byte[] pbkdf2(char[] password, char[] salt, int iterationCount, int dkLen) throws KrbCryptoException {
        int i;
        // Both password and salt may hold only printable characters from space to tilde; anything
        // else is rejected.
        for (i = 0; i < password.length; ++i) {
            if (password[i] >= ' ' && password[i] <= '~') continue;
            I18NException.throwIllegalArgumentException(messages[21]);
        }
        byte[] P = new byte[password.length];
        for (i = 0; i < password.length; ++i) {
            // After the range check each character fits in seven bits, so masking with 127 keeps
            // it unchanged.
            P[i] = (byte)(password[i] & 127);
        }
        // Wipes the caller's array; deriveKeyIterated passes copies from toCharArray.
        Arrays.fill(password, ' ');
        byte[] S = null;
        if (salt != null) {
            for (i = 0; i < salt.length; ++i) {
                if (salt[i] >= ' ' && salt[i] <= '~') continue;
                I18NException.throwIllegalArgumentException(messages[22]);
            }
            S = new byte[salt.length];
            for (i = 0; i < salt.length; ++i) {
                S[i] = (byte)(salt[i] & 127);
            }
            Arrays.fill(salt, ' ');
        }
        // For the 32 bytes asked for, l = (32 + 11) / 12 = 3 and r = 32 - 2 * 12 = 8.
        int hLen = 12;
        int l = (dkLen + hLen - 1) / hLen;
        int r = dkLen - (l - 1) * hLen;
        // Big-endian block indices 1 and 2, appended to the salt to form the first HMAC input of
        // each block.
        byte[] bb1 = new byte[]{0, 0, 0, 1};
        byte[] bb2 = new byte[]{0, 0, 0, 2};
        byte[] saltPlusBlockIndex1 = null;
        byte[] saltPlusBlockIndex2 = null;
        if (S != null) {
            saltPlusBlockIndex1 = new byte[S.length + bb1.length];
            saltPlusBlockIndex2 = new byte[S.length + bb2.length];
            System.arraycopy(S, 0, saltPlusBlockIndex1, 0, S.length);
            System.arraycopy(bb1, 0, saltPlusBlockIndex1, S.length, bb1.length);
            System.arraycopy(S, 0, saltPlusBlockIndex2, 0, S.length);
            System.arraycopy(bb2, 0, saltPlusBlockIndex2, S.length, bb2.length);
        } else {
            saltPlusBlockIndex1 = new byte[bb1.length];
            saltPlusBlockIndex2 = new byte[bb2.length];
            System.arraycopy(bb1, 0, saltPlusBlockIndex1, 0, bb1.length);
            System.arraycopy(bb2, 0, saltPlusBlockIndex2, 0, bb2.length);
        }
        byte[] T1 = null;
        try {
            // Sets the shared Mac that every computeTruncatedHmac call below copies.
            mac = Mac.getInstance(messages[18]);
        }
        catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        // The password bytes are the HMAC key. An empty password gives an empty key, which
        // SecretKeySpec rejects and computeTruncatedHmac rewraps as KrbCryptoException.
        byte[] U1 = Aes256CtsHmacSha1.computeTruncatedHmac(saltPlusBlockIndex1, P);
        byte[] Tc = new byte[U1.length];
        System.arraycopy(U1, 0, Tc, 0, Tc.length);
        // Each round MACs the previous output and XORs it into the running block; a count of 1 or
        // less skips the loop and keeps only the first HMAC.
        for (int iteration = 2; iteration <= iterationCount; ++iteration) {
            T1 = Aes256CtsHmacSha1.computeTruncatedHmac(U1, P);
            for (int m = 0; m < Tc.length; ++m) {
                Tc[m] = (byte)(Tc[m] ^ T1[m]);
            }
            System.arraycopy(T1, 0, U1, 0, U1.length);
        }
        byte[] T2 = null;
        byte[] U2 = Aes256CtsHmacSha1.computeTruncatedHmac(saltPlusBlockIndex2, P);
        byte[] Tstar = new byte[U2.length];
        System.arraycopy(U2, 0, Tstar, 0, Tstar.length);
        for (int iteration = 2; iteration <= iterationCount; ++iteration) {
            T2 = Aes256CtsHmacSha1.computeTruncatedHmac(U2, P);
            for (int m = 0; m < Tstar.length; ++m) {
                Tstar[m] = (byte)(Tstar[m] ^ T2[m]);
            }
            System.arraycopy(T2, 0, U2, 0, U2.length);
        }
        byte[] T1T2 = new byte[r * hLen * 2];
        // With r = 8, the 192-byte buffer repeats Tc and Tstar alternately. The 32 bytes kept are
        // Tc, then Tstar, then the first 8 bytes of Tc.
        for (i = 0; i < r; ++i) {
            System.arraycopy(Tc, 0, T1T2, (i + i) * hLen, Tc.length);
            System.arraycopy(Tstar, 0, T1T2, (i + i + 1) * hLen, Tc.length);
        }
        byte[] result = new byte[dkLen];
        System.arraycopy(T1T2, 0, result, 0, result.length);
        if (T2 != null) {
            Arrays.fill(T2, (byte) 0);
        }
        Arrays.fill(U2, (byte) 0);
        return result;
    }

    // spreads 30 bytes over 32, each 8th byte built from the low bits of the 7 before it
    private static final byte[] addParityBits(byte[] key) {
        if (key == null) {
            // Accepts exactly 30 bytes and builds four 8-byte groups.
            I18NException.throwIllegalArgumentException(messages[4]);
        }
        if (key.length != 30) {
            I18NException.throwIllegalArgumentException(messages[5], new Integer[]{new Integer(key.length), new Integer(30)});
        }
        byte[] rawkey = new byte[32];
        for (int i = 0; i < 4; ++i) {
            System.arraycopy(key, i * 7, rawkey, i * 8, 7);
            // Group i copies key bytes 7i to 7i+6. Its last byte packs the low bit of each of
            // those seven bytes into bits 1 to 7, so seven odd bytes give 0xFE before
            // KeyParityFixer.setParity runs on the group.
            rawkey[i * 8 + 7] = (byte)((rawkey[i * 8 + 0] & 0xFF & 1) << 1 | (rawkey[i * 8 + 1] & 0xFF & 1) << 2 | (rawkey[i * 8 + 2] & 0xFF & 1) << 3 | (rawkey[i * 8 + 3] & 0xFF & 1) << 4 | (rawkey[i * 8 + 4] & 0xFF & 1) << 5 | (rawkey[i * 8 + 5] & 0xFF & 1) << 6 | (rawkey[i * 8 + 6] & 0xFF & 1) << 7);
            KeyParityFixer.setParity(rawkey, i * 8);
        }
        return rawkey;
    }

    // first step of the string decoding: a single char is XORed with 0x45
    private static char[] scrambleChars(String constChars) {
        char[] dynamic = constChars.toCharArray();
        // The loop body runs at most once: input of length 0 or of 2 or more comes back unchanged,
        // and only a single character is altered.
        while (dynamic.length <= 1) {
            if (dynamic.length == 0) break;
            int n = 0;
            dynamic[n] = (char)(dynamic[n] ^ 69);
            break;
        }
        return dynamic;
    }

    // second step of the string decoding: XOR with a repeating 5-value key
    private static String unscrambleToString(char[] targetChars) {
        int xorVal;
        int i = 0;
        int n = targetChars.length;
        // Position i is XORed with the i % 5 entry of the switch. The string is interned, so equal
        // results share one instance.
        while (n > i) {
            switch (i % 5) {
                case 0: {
                    xorVal = 123;
                    break;
                }
                case 1: {
                    xorVal = 101;
                    break;
                }
                case 2: {
                    xorVal = 65;
                    break;
                }
                case 3: {
                    xorVal = 7;
                    break;
                }
                default: {
                    xorVal = 69;
                }
            }
            targetChars[i] = (char)(targetChars[i] ^ xorVal);
            ++i;
        }
        return new String(targetChars).intern();
    }
}
