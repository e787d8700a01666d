package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

public abstract class EncryptionTypeBase {
    public abstract int eType();

    public abstract byte[] decryptedData(byte[] decipherText);

    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int blockSize();

    public abstract byte[] calculateChecksum(byte[] baseKey, int keyUsage) throws KrbCryptoException;

    public abstract int checksumSize();

    public abstract int checksumType();

    public abstract int keyType();

    public abstract int keySize();

    public abstract byte[] encrypt(byte[] plainText, byte[] ivec, byte[] key) throws KrbCryptoException;

    public abstract void decrypt(byte[] cipherText, byte[] ivec, byte[] key) throws KrbApErrException, KrbCryptoException;

    public abstract byte[] encrypt(byte[] plainText, byte[] key) throws KrbCryptoException;

    public abstract void decrypt(byte[] cipherText, byte[] key) throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipherText, byte[] key, int keyUsage) throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipherText, byte[] key, byte[] ivec, int keyUsage) throws KrbApErrException, KrbCryptoException;

    public abstract byte[] encrypt(byte[] plainText, byte[] key, int keyUsage) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] plainText, byte[] key, byte[] ivec, int keyUsage) throws KrbCryptoException;
}
