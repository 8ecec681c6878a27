/*
 * Posts a map as a URL-encoded form to one fixed URL with set timeouts, and keeps the body of a
 * 200 reply for getResult. Each send opens a new connection. The encoding name sets the
 * Content-Type header, encodes names and values, and decodes the reply.
 */
package com.jalnotor.slpay.sdk;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 后台请求：以application/x-www-form-urlencoded方式POST表单
 */
public class HttpClient {

    private final String url;

    //连接超时与读超时，单位毫秒
    private final int connectionTimeout;
    private final int readTimeout;

    //应答内容
    private String result;

    public HttpClient(String url, int connectionTimeout, int readTimeout) {
        this.url = url;
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * 发送请求，返回HTTP状态码；状态码为200时保存应答内容
     */
    public int send(Map<String, String> data, String encoding) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectionTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + encoding);
        Charset charset = Charset.forName(encoding);
        // Names and values are both encoded, so a value such as a&b=c cannot split into extra
        // fields. Pairs follow the map's iteration order.
        String body = data.entrySet().stream()
                .map(en -> URLEncoder.encode(en.getKey(), charset) + "=" + URLEncoder.encode(en.getValue(), charset))
                .collect(Collectors.joining("&"));
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(charset));
        }
        int status = conn.getResponseCode();
        // On any other status, result keeps its previous value (null for a fresh client), so
        // callers must check the returned code before calling getResult.
        if (status == HttpURLConnection.HTTP_OK) {
            try (InputStream in = conn.getInputStream()) {
                result = new String(in.readAllBytes(), charset);
            }
        }
        return status;
    }

    public String getResult() {
        return result;
    }
}
