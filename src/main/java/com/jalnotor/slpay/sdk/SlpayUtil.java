/*
 * Signs and verifies payment message maps with certificates, parses flat JSON replies into string
 * maps, posts maps over HTTP and builds self-submitting HTML forms. Configuration and certificates
 * are loaded once in the static initializer, before any method here can run. Signing sets
 * certSerialNo, drops any old signatureInfo, turns the remaining fields into one string through
 * CommonUtils.coverMap2String, hashes and signs that string, and stores the Base64 signature back
 * as signatureInfo. Verification rebuilds the same string without signatureInfo and checks it with
 * the key looked up by the message's certSerialNo.
 */
package com.jalnotor.slpay.sdk;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 平台接入签名
 * 提供签名， 验签， 表单构造， 发后台请求等功能
 */
public class SlpayUtil {

    private static final Logger log = LoggerFactory.getLogger(SlpayUtil.class);

    //签名字段
    public static final String SIGNATURE_INFO = "signatureInfo";

    //证书ID字段
    public static final String CERT_SERIAL_NO = "certSerialNo";

    /*
     * 类加载时加载属性文件，并初始化证书
     */

    static {

        // Runs once, on first use of the class, with properties loaded before CertUtil.init, so
        // callers of sign or validate need no setup of their own.
        AttributeConfig.getConfig().loadPropertiesFromSrc();
        CertUtil.init();

    }

    /**
     *  手动重新加载签名证书
     */
    public static boolean initSignCertManul(){
        // The result is always true; a runtime exception from CertUtil.initSignCert reaches the
        // caller instead of producing false.
        log.info("-------初始化证书开始-----------");
        CertUtil.initSignCert();
        log.info("-------初始化证书结束-----------");
        return true;
    }


    /**
     * 签名
     *
     * @param data
     */
    public static boolean sign(Map<String, String> data) {
        // Mutates the caller's map. On success it ends with certSerialNo and signatureInfo set. If
        // signing throws, it returns false with certSerialNo already set and signatureInfo
        // removed.
        log.info("-------签名处理开始-----------");
        //移除已有的signatureInfo字段
        data.remove(SIGNATURE_INFO);
        // 设置 certSerialNo 字段值
        data.put(CERT_SERIAL_NO, CertUtil.getCertSerialNo());

        //将Map信息转换成key1=value1&key2=value2的形式
        String stringData = CommonUtils.coverMap2String(data);
        log.info("报文签名之前的字符串(不含signatureInfo域)=[" + stringData + "]");
        try {
            // The digest bytes returned by sha1X16, not stringData itself, are what signBySoft
            // signs; validate recomputes them the same way.
            byte[] signDigest = SecureUtil.sha1X16(stringData, "UTF-8");
            log.info("SHA1->16进制转换后的摘要=[" + new String(signDigest) + "]");

            byte[] byteSign = SecureUtil.base64Encode(SecureUtil.signBySoft(CertUtil
                    .getSignCertPrivateKey(), signDigest));
            // Base64 output is ASCII, so building the String with the default charset does not
            // change it.
            String stringSign = new String(byteSign);
            log.info("报文签名之后的字符串=[" + stringSign + "]");

            //设置signatureInfo字段值
            data.put(SIGNATURE_INFO, stringSign);
            log.info("-------签名处理结束-----------");
            return true;
        } catch (Exception e) {
            log.error("签名异常", e);
            return false;
        }
    }

    /**
     * 签名（自带密钥路径和密码）
     *
     * @param data: 请求数据
     * @param certPath: 密钥路径
     * @param certKeystorePwd: 密钥密码
     */
    public static boolean signByCertInfo(Map<String, String> data, String certPath, String certKeystorePwd) {
        log.info("-------签名处理开始-----------");
        // Unlike sign, empty inputs return false before the map is touched. Exceptions from
        // getCertIdByCertPath are outside the try and propagate.
        if (CommonUtils.isEmpty(certPath) || CommonUtils.isEmpty(certKeystorePwd)) {
            log.info("传入参数不合法,签名失败");
            return false;
        }
        //通过传入的证书路径和密码获取certSerialNo证书ID字段值
        data.put(CERT_SERIAL_NO, CertUtil.getCertIdByCertPath(certPath, certKeystorePwd, "PKCS12"));
        //移除已有的signatureInfo字段
        data.remove(SIGNATURE_INFO);

        //将Map信息转换成key1=value1&key2=value2的形式
        String stringData = CommonUtils.coverMap2String(data);
        log.info("报文签名之前的字符串(不含signatureInfo域)=[" + stringData + "]");
        try {
            byte[] signDigest = SecureUtil.sha1X16(stringData, "UTF-8");
            log.info("SHA1->16进制转换后的摘要=[" + new String(signDigest) + "]");
            // The private key comes from the same path and password that supplied certSerialNo, so
            // the serial and the signing key refer to one keystore.
            byte[] byteSign = SecureUtil.base64Encode(SecureUtil.signBySoft(CertUtil
                    .getSignCertPrivateKey(certPath, certKeystorePwd), signDigest));
            String stringSign = new String(byteSign);
            log.info("报文签名之后的字符串=[" + stringSign + "]");
            //设置signatureInfo字段值
            data.put(SIGNATURE_INFO, stringSign);
            log.info("-------签名处理结束-----------");
            return true;
        } catch (Exception e) {
            log.error("签名异常", e);
            return false;
        }
    }

    /**
     * Takes a JSON object body without its braces. The lookahead splits only on commas followed by
     * an even number of quotes, that is, commas outside strings. Each item splits at its first
     * colon, so colons inside values survive. Example: "a":"1,2","b":3 yields a=1,2 and b=3.
     */
    private static Map<String, String> stringToMap(String str, Map<String, String> tempMap) {
        Map<String, String> map = new HashMap<>();

        //只按引号外的","分隔，值中的","保留
        String[] jsonItems = str.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
        for (String jsonItem : jsonItems) {
            String[] items = jsonItem.split(":", 2);
            // Drops the first and last characters of the key text, which are the quotes around the
            // key.
            String itemKey = items[0].substring(1, items[0].length() - 1);
            //带引号的值去掉引号，数字等不带引号的值原样保留
            String itemValue = items[1].startsWith("\"") ? items[1].substring(1, items[1].length() - 1) : items[1];

            //经handleJsonArray处理过的数组字段，其值从tempMap中取回
            for (String key : tempMap.keySet()) {
                // A key saved by handleJsonArray gets its stored array text in place of the ""
                // placeholder.
                if (itemKey.equals(key)) {
                    itemValue = tempMap.get(key);
                }
            }
            // A repeated key keeps the value of its last occurrence.
            map.put(itemKey, itemValue);
        }
        return map;
    }

    //针对数组形式的json数据，先取出数组部分暂存到tempMap，原串中留空值""占位
    private static String handleJsonArray(String str, Map<String, String> tempMap) {
        //取到数组json头尾位置
        int jsonArrStartindex = str.indexOf("[{");
        // Cuts from the first "[{" through the first "}]" (+2 keeps both characters). That span is
        // replaced with "", and it is saved under the quoted key just before it. The method
        // recurses until no "[{" is found past index 0. Example: {"list":[{"x":1}],"n":2} becomes
        // {"list":"","n":2} with list=[{"x":1}] in tempMap.
        if (jsonArrStartindex > 0) {
            int jsonArrEndindex = str.indexOf("}]") + 2;

            //取到数组json
            String startStr = str.substring(0, jsonArrStartindex);
            String subStr = str.substring(jsonArrStartindex, jsonArrEndindex);
            str = startStr + "\"\"" + str.substring(jsonArrEndindex, str.length());
            // The key is the text between the last '":' in the prefix and the quote before it: for
            // {"list": that is "list".
            int keyEndIndex = startStr.lastIndexOf("\":");
            tempMap.put(startStr.substring(startStr.lastIndexOf("\"", keyEndIndex - 1) + 1, keyEndIndex), subStr);

            //递归，处理可能存在的多个array对象
            return handleJsonArray(str, tempMap);
        }
        return str;
    }

    /**
     * json串转为map
     *
     * @param returnJsonResult
     */
    public static Map<String, String> string2Map(String returnJsonResult) {
        // Any parsing failure, such as an index out of range on text that is not a JSON object,
        // becomes a RuntimeException whose message carries the input.
        try {
            //用于保留json数组的临时Map
            Map<String, String> tempMap = new HashMap<>();

            //取出json数组部分
            String noArrayJson = handleJsonArray(returnJsonResult, tempMap);
            //去除头尾大括号, 由","分隔， 取出key,value
            return stringToMap(noArrayJson.substring(1, noArrayJson.length() - 1), tempMap);
        } catch (Exception e) {
            throw new RuntimeException("请检查传入的参数是否为json格式[" + returnJsonResult + "]");
        }
    }


    /**
     * 验证签名
     *
     * @param resultStr : 验签字符字符串， 首尾带“{}”
     * @return true     false
     */
    public static boolean validate(String resultStr) {
        // Parses like string2Map but never throws. Blank input, a parse error or a missing
        // signatureInfo (the null getBytes call is caught) all yield false.
        boolean result = false;
        try {
            if (resultStr == null || "".equals(resultStr.trim())) {
                log.info("resultStr is null ,fail [{}]", resultStr);
                return result;
            }
            log.info("-------验签处理开始-----------");
            //用于保留json数组的临时Map
            Map<String, String> tempMap = new HashMap<>();
            //取出json数组部分
            String noArrayJson = handleJsonArray(resultStr, tempMap);
            //注意 去除头尾的'{' '}'
            Map<String, String> resData = stringToMap(noArrayJson.substring(1, noArrayJson.length() - 1), tempMap);

            String certSerialNo = resData.get(CERT_SERIAL_NO);
            String stringSign = resData.get(SIGNATURE_INFO);
            log.info("返回报文中certSerialNo=[" + certSerialNo + "]signatureInfo=[" + stringSign + "]");
            //将Map信息转换成key1=value1&key2=value2的形式
            //从Map中将signatureInfo去除
            resData.remove(SIGNATURE_INFO);
            // Only signatureInfo is dropped, and certSerialNo stays in. This matches sign, which
            // set certSerialNo before building the string it signed.
            String stringData = CommonUtils.coverMap2String(resData);
            log.info("返回报文中(不含signature域)的stringData=[" + stringData + "]");

            // Mirrors sign: the public key is chosen by the message's serial, the signature is
            // Base64-decoded, and the SHA-1 hex digest of the rebuilt string is recomputed for
            // comparison.
            result = SecureUtil.validateSignBySoft(CertUtil.getValidateKey(certSerialNo), SecureUtil.base64Decode(stringSign
                    .getBytes("UTF-8")), SecureUtil.sha1X16(stringData, "UTF-8"));
            log.info("-------验签处理结束-----------");

        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage() + ":" + resultStr, e);
        } catch (Exception e) {
            log.error(e.getMessage() + ":" + resultStr, e);
        }
        return result;
    }

    /**
     * 验证签名
     *
     * @param resData
     * @return true     false
     */
    public static boolean validate(Map<String, String> resData) {
        // Removes signatureInfo from the caller's map, so a second call on the same map finds no
        // signature and returns false. A null map also ends in the catch and returns false.
        boolean result = false;
        try {
            log.info("-------验签处理开始-----------");
            // 验证签名需要用到的 certSerialNo 证书ID 字段值，取自返回报文
            String certSerialNo = resData.get(CERT_SERIAL_NO);
            // 验证签名需要用到的 signatureInfo 名称字段值，取自返回报文
            String stringSign = resData.get(SIGNATURE_INFO);
            log.info("返回报文中certSerialNo=[" + certSerialNo + "]signatureInfo=[" + stringSign + "]");
            // 将Map信息转换成key1=value1&key2=value2的形式
            // 从Map中将signatureInfo去除
            resData.remove(SIGNATURE_INFO);
            String stringData = CommonUtils.coverMap2String(resData);
            log.info("返回报文中(不含signature域)的stringData=[" + stringData + "]");
            result = SecureUtil.validateSignBySoft(CertUtil.getValidateKey(certSerialNo),
                    SecureUtil.base64Decode(stringSign.getBytes("UTF-8")),
                    SecureUtil.sha1X16(stringData, "UTF-8"));
            log.info("-------验签处理结束-----------");

        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage() + ":" + resData, e);
        } catch (Exception e) {
            log.error(e.getMessage() + ":" + resData, e);
        }
        return result;
    }


    /**
     * 后台发送请求方法
     *
     * @param url
     * @param data
     * @return 状态码为200时返回应答内容，否则返回空字符串
     */
    public static String send(String url, Map<String, String> data, String encoding, int connectionTimeout, int readTimeout) {

        // Only an HTTP 200 returns the body. Any other status and any exception both give "", so
        // callers cannot tell them apart from the result.
        HttpClient hc = new HttpClient(url, connectionTimeout, readTimeout);
        String res = "";
        try {
            int status = hc.send(data, encoding);
            if (HttpURLConnection.HTTP_OK == status) {
                res = hc.getResult();
            }
        } catch (Exception e) {
            log.error("通信异常", e);
        }
        return res;
    }


    /**
     * 生成自动跳转的Html表单
     *
     * @param url
     * @param data
     */
    public static String createAutoSubmitForm(String url, Map<String, String> data) {
        StringBuilder builder = new StringBuilder();

        // The URL, every key and every value go through escapeHtml, so a quote or angle bracket in
        // them cannot end the attribute. A null or empty map still produces a form that submits
        // itself with no fields.
        builder.append("<form id = \"slpayFormId\" action=\"" + escapeHtml(url) + "\" method=\"post\">");
        if (data == null || data.size() == 0) {
            log.warn("表单提交数据为空!data[" + data + "]");
        } else {
            for (String key : data.keySet()) {
                String escapedKey = escapeHtml(key);
                // The key serves as both the name and the id of the hidden input.
                builder.append("<input type=\"hidden\" name=\"" + escapedKey + "\" id=\"" + escapedKey + "\" value=\"" + escapeHtml(data.get(key)) + "\"/>");
            }
        }
        builder.append("</form>");
        builder.append("</body>");
        builder.append("<script type=\"text/javascript\">");
        // The script follows the form, so the element already exists when getElementById runs.
        builder.append("document.getElementById(\"slpayFormId\").submit();\n");
        builder.append("</script>");
        return builder.toString();
    }

    // 转义HTML属性值中的特殊字符，null按"null"输出
    private static String escapeHtml(Object value) {
        // The & is replaced first; replacing it later would turn the & in &lt; into &amp;lt;.
        // Example: a"<b becomes a&quot;&lt;b.
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }


    /**
     * Repeats the static setup and signs a two-field map. It then verifies a fresh map holding the
     * same fields plus the produced certSerialNo and signatureInfo, and prints whether that round
     * trip verifies.
     */
    public static void main(String[] args) {
        try {
            AttributeConfig.getConfig().loadPropertiesFromSrc();
            CertUtil.init();

            //利用sign方法填充certSerialNo和signatureInfo字段
            Map<String, String> map = new HashMap<String, String>();
            map.put("channelType", "我是签名值");
            map.put("3", "");
            sign(map);
            System.out.println("使用此方法，已将certSerialNo值和signatureInfo值放入map中[" + map + "]");

            Map<String, String> map1 = new HashMap<String, String>();
            map1.put("channelType", "我是签名值");

            map1.put("certSerialNo", map.get("certSerialNo"));
            map1.put("3", "");
            map1.put("signatureInfo", map.get("signatureInfo"));
            System.out.println(validate(map1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
