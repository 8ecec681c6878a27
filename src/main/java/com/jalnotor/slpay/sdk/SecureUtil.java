/*
 * Wraps SHA-1 hashing, SHA1withRSA signing and verifying with a given key, and Base64 coding of
 * byte arrays.
 */
package com.jalnotor.slpay.sdk;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;

/**
 * 摘要、签名、验签及Base64工具
 */
public class SecureUtil {

    private static final String ALGORITHM = "SHA1withRSA";

    /**
     * SHA-1摘要，转换成小写16进制字符串后按encoding取字节
     */
    public static byte[] sha1X16(String data, String encoding) throws Exception {
        // The 20-byte digest becomes 40 lowercase hex characters. Those characters, not the raw
        // digest, are returned as bytes in the given encoding.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(data.getBytes(encoding));
        return HexFormat.of().formatHex(digest).getBytes(encoding);
    }

    public static byte[] signBySoft(PrivateKey privateKey, byte[] data) throws Exception {
        Signature st = Signature.getInstance(ALGORITHM);
        st.initSign(privateKey);
        st.update(data);
        return st.sign();
    }

    public static boolean validateSignBySoft(PublicKey publicKey, byte[] sign, byte[] data) throws Exception {
        Signature st = Signature.getInstance(ALGORITHM);
        st.initVerify(publicKey);
        st.update(data);
        // A signature that does not match returns false. A malformed signature or a key of the
        // wrong type throws instead.
        return st.verify(sign);
    }

    public static byte[] base64Encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    public static byte[] base64Decode(byte[] data) {
        return Base64.getDecoder().decode(data);
    }
}
