/*
 * Holds the SDK settings in one shared instance that is created eagerly and filled from a UTF-8
 * properties file on the classpath. Getters return null until loadPropertiesFromSrc has run and
 * found the file. The one exception is the sign certificate type, which falls back to PKCS12.
 */
package com.jalnotor.slpay.sdk;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置信息，取自classpath中的slpay_sdk.properties
 */
public class AttributeConfig {

    private static final Logger log = LoggerFactory.getLogger(AttributeConfig.class);

    private static final String FILE_NAME = "slpay_sdk.properties";

    private static final AttributeConfig config = new AttributeConfig();

    private final Properties properties = new Properties();

    public static AttributeConfig getConfig() {
        return config;
    }

    /**
     * 从classpath加载属性文件
     */
    public void loadPropertiesFromSrc() {
        // If the resource is missing, the method only logs and returns, so values from any earlier
        // load stay in place.
        try (InputStream in = AttributeConfig.class.getClassLoader().getResourceAsStream(FILE_NAME)) {
            if (in == null) {
                log.error("找不到属性文件[" + FILE_NAME + "]");
                return;
            }
            // Reading through a UTF-8 reader keeps non-ASCII values intact, because
            // Properties.load on a raw stream would use ISO-8859-1. Keys are added to those from
            // an earlier call; the earlier ones are not cleared.
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            log.error("加载属性文件失败[" + FILE_NAME + "]", e);
        }
    }

    //签名证书路径
    public String getSignCertPath() {
        return properties.getProperty("slpaysdk.signCert.path");
    }

    //签名证书密码
    public String getSignCertPwd() {
        return properties.getProperty("slpaysdk.signCert.pwd");
    }

    //签名证书类型
    public String getSignCertType() {
        return properties.getProperty("slpaysdk.signCert.type", "PKCS12");
    }

    //验签证书目录
    public String getValidateCertDir() {
        return properties.getProperty("slpaysdk.validateCert.dir");
    }
}
