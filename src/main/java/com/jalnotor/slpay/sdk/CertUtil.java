/*
 * Loads one signing keystore and a set of X.509 validation certificates into static state. The
 * paths come from AttributeConfig, which must already be loaded before init runs. Signing callers
 * get the private key and serial number from the stored keystore, or from a keystore at a path
 * they pass in. Verifying callers look up a public key by serial number. Each failure is logged
 * and turns into a null result instead of an exception.
 */
package com.jalnotor.slpay.sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 证书工具：加载签名证书和验签证书，证书序列号统一取十进制形式
 */
public class CertUtil {

    private static final Logger log = LoggerFactory.getLogger(CertUtil.class);

    //签名证书
    private static KeyStore keyStore = null;

    //验签证书，key为证书序列号
    private static final Map<String, X509Certificate> validateCerts = new HashMap<>();

    public static void init() {
        initSignCert();
        initValidateCert();
    }

    /**
     * 按配置加载签名证书
     */
    public static void initSignCert() {
        AttributeConfig config = AttributeConfig.getConfig();
        // keyStore stays null if the path or password is missing or wrong, and then
        // getCertSerialNo and getSignCertPrivateKey() return null.
        keyStore = getKeyInfo(config.getSignCertPath(), config.getSignCertPwd(), config.getSignCertType());
    }

    /**
     * 加载验签证书目录下的全部.cer证书
     */
    private static void initValidateCert() {
        // Clearing first means a reload drops certificates whose files have since been removed.
        validateCerts.clear();
        String dir = AttributeConfig.getConfig().getValidateCertDir();
        // The suffix check is case-sensitive, so a file named X.CER is skipped. A null setting and
        // a path that is not a readable directory both end at the error below.
        File[] files = dir == null ? null : new File(dir).listFiles((d, name) -> name.endsWith(".cer"));
        if (files == null) {
            log.error("验签证书目录不存在[" + dir + "]");
            return;
        }
        for (File file : files) {
            try (InputStream in = new FileInputStream(file)) {
                X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
                // Certificates are keyed by serial number in decimal, the same form getSerialNo
                // returns. A second file with the same serial replaces the first, and listFiles
                // gives no fixed order.
                validateCerts.put(cert.getSerialNumber().toString(), cert);
                log.info("加载验签证书[" + file.getPath() + "]成功");
            } catch (Exception e) {
                log.error("加载验签证书失败[" + file.getPath() + "]", e);
            }
        }
    }

    private static KeyStore getKeyInfo(String certPath, String pwd, String type) {
        try (InputStream in = new FileInputStream(certPath)) {
            KeyStore ks = KeyStore.getInstance(type);
            ks.load(in, pwd.toCharArray());
            return ks;
        } catch (Exception e) {
            log.error("加载签名证书失败[" + certPath + "]", e);
            return null;
        }
    }

    //取密钥库中第一个证书的序列号
    private static String getSerialNo(KeyStore ks) {
        try {
            // A null or empty keystore throws here and the method returns null. With several
            // aliases, whichever one the enumeration yields first is used.
            X509Certificate cert = (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
            return cert.getSerialNumber().toString();
        } catch (Exception e) {
            log.error("获取证书序列号失败", e);
            return null;
        }
    }

    //取密钥库中第一个私钥
    private static PrivateKey getPrivateKey(KeyStore ks, String pwd) {
        try {
            return (PrivateKey) ks.getKey(ks.aliases().nextElement(), pwd.toCharArray());
        } catch (Exception e) {
            log.error("获取签名证书私钥失败", e);
            return null;
        }
    }

    public static String getCertSerialNo() {
        return getSerialNo(keyStore);
    }

    public static PrivateKey getSignCertPrivateKey() {
        return getPrivateKey(keyStore, AttributeConfig.getConfig().getSignCertPwd());
    }

    public static PrivateKey getSignCertPrivateKey(String certPath, String certKeystorePwd) {
        // The keystore type is fixed to PKCS12 here, unlike in getCertIdByCertPath.
        return getPrivateKey(getKeyInfo(certPath, certKeystorePwd, "PKCS12"), certKeystorePwd);
    }

    public static String getCertIdByCertPath(String certPath, String certKeystorePwd, String type) {
        return getSerialNo(getKeyInfo(certPath, certKeystorePwd, type));
    }

    /**
     * 按证书序列号取验签公钥
     */
    public static PublicKey getValidateKey(String certSerialNo) {
        X509Certificate cert = validateCerts.get(certSerialNo);
        if (cert == null) {
            log.error("找不到序列号为[" + certSerialNo + "]的验签证书");
            return null;
        }
        return cert.getPublicKey();
    }
}
