/*
 * Tests SlpayUtil end to end: signing a map and verifying it as a map or as JSON, signing with a
 * keystore given by path, and parsing JSON into a map. It also covers building an auto-submit HTML
 * form, the main routine, and posting a form to a local HTTP server.
 */
package com.jalnotor.slpay.sdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class SlpayUtilTest {

    private static Map<String, String> request() {
        Map<String, String> data = new HashMap<>();
        data.put("orderNo", "20261212001");
        data.put("channelType", "我是签名值");
        return data;
    }

    @Test
    public void signedMapVerifiesUntilAValueChanges() {
        Map<String, String> data = request();
        assertTrue(SlpayUtil.sign(data));
        // Validation gets copies, so whatever validate does to its argument leaves data as signed
        // for the tampering step that follows.
        assertTrue(SlpayUtil.validate(new HashMap<>(data)));
        data.put("orderNo", "20261212002");
        assertFalse(SlpayUtil.validate(new HashMap<>(data)));

        // The second round reloads the sign certificate with initSignCertManul, signs again, and
        // validates data itself instead of a copy.
        assertTrue(SlpayUtil.initSignCertManul());
        data = request();
        assertTrue(SlpayUtil.sign(data));
        assertTrue(SlpayUtil.validate(data));
    }

    @Test
    public void signByCertInfoSignsWithTheGivenKeystore() {
        Map<String, String> data = request();
        assertTrue(SlpayUtil.signByCertInfo(data, "certs/slpay_sign.p12", "slpay123"));
        assertTrue(SlpayUtil.validate(data));
        // An empty path and a wrong password must both return false instead of throwing.
        assertFalse(SlpayUtil.signByCertInfo(request(), "", "slpay123"));
        assertFalse(SlpayUtil.signByCertInfo(request(), "certs/slpay_sign.p12", "wrong"));
    }

    @Test
    public void signedJsonResponseWithArrayAndUrlVerifies() {
        Map<String, String> data = request();
        data.put("notifyUrl", "http://h/x");
        data.put("memo", "a,b");
        data.put("list", "[{\"x\":\"y\"}]");
        SlpayUtil.sign(data);
        // Builds JSON from the signed map in key order. A value starting with [ is written raw so
        // the list field stays a JSON array, and every other value is quoted, including the URL
        // with its colon and memo with its comma.
        String json = new TreeMap<>(data).entrySet().stream()
                .map(en -> "\"" + en.getKey() + "\":" + (en.getValue().startsWith("[") ? en.getValue() : "\"" + en.getValue() + "\""))
                .collect(Collectors.joining(",", "{", "}"));
        assertTrue(SlpayUtil.validate(json));
        // Changing only the order number in the JSON text must break verification.
        assertFalse(SlpayUtil.validate(json.replace("20261212001", "20261212002")));
        assertFalse(SlpayUtil.validate(""));
    }

    @Test
    public void string2MapPutsArrayFieldsBack() {
        // The array field is checked first in the middle and then as the first field. In both
        // cases it comes back as its raw JSON text.
        assertEquals(Map.of("a", "1", "list", "[{\"x\":\"y\"}]", "b", "2"),
                SlpayUtil.string2Map("{\"a\":\"1\",\"list\":[{\"x\":\"y\"}],\"b\":\"2\"}"));
        assertEquals(Map.of("list", "[{\"x\":\"y\"}]", "a", "1"), SlpayUtil.string2Map("{\"list\":[{\"x\":\"y\"}],\"a\":\"1\"}"));
    }

    @Test
    public void string2MapKeepsColonsCommasAndNumbersAndRejectsNonJson() {
        assertEquals(Map.of("url", "http://h/x", "memo", "a,b", "amount", "100"),
                SlpayUtil.string2Map("{\"url\":\"http://h/x\",\"memo\":\"a,b\",\"amount\":100}"));
        assertThrows(RuntimeException.class, () -> SlpayUtil.string2Map("not json"));
    }

    @Test
    public void autoSubmitFormEscapesValues() {
        Map<String, String> data = request();
        data.put("memo", "a\"b<c");
        String form = SlpayUtil.createAutoSubmitForm("https://pay.test/gateway", data);
        // Splitting on the hidden-input marker yields one more piece than there are inputs, so 3
        // means one input per map entry: orderNo, channelType and memo.
        assertEquals(3, form.split("<input type=\"hidden\"").length - 1);
        assertTrue(form.contains("name=\"memo\" id=\"memo\" value=\"a&quot;b&lt;c\"/>"));
    }

    @Test
    public void mainSignsThenVerifies() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output goes to a buffer, and System.out is restored in finally so later tests print
        // normally even if main throws.
        System.setOut(new PrintStream(printed, true, UTF_8));
        try {
            SlpayUtil.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String text = printed.toString(UTF_8);
        assertTrue(text.contains("signatureInfo="));
        assertTrue(text.trim().endsWith("true"));
    }

    // 本机回环上的应答服务：记录收到的表单，/ok 返回200，其它路径返回500
    private static HttpServer startServer(Map<String, String> received) throws Exception {
        // Port 0 lets the system pick a free port, which each test reads back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                // Splitting with limit 2 keeps any = after the first one in the value. Each part
                // is URL-decoded, so the map matches what was sent before encoding.
                String[] kv = pair.split("=", 2);
                received.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
            }
            byte[] answer = "受理成功".getBytes(UTF_8);
            ex.sendResponseHeaders("/ok".equals(ex.getRequestURI().getPath()) ? 200 : 500, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        return server;
    }

    @Test
    public void sendPostsTheFormAndReturnsTheBodyOn200() throws Exception {
        Map<String, String> received = new HashMap<>();
        HttpServer server = startServer(received);
        try {
            Map<String, String> data = request();
            data.put("memo", "a&b=c 中文");
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ok";
            assertEquals("受理成功", SlpayUtil.send(url, data, "UTF-8", 2000, 2000));
            // The received map must equal the sent one, which shows that &, =, a space and Chinese
            // text in memo survive encoding.
            assertEquals(data, received);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sendReturnsEmptyOnOtherStatusOrNoServer() throws Exception {
        HttpServer server = startServer(new HashMap<>());
        int closedPort;
        // The socket is opened on a free port and closed straight away, leaving a port with no
        // listener so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            assertEquals("", SlpayUtil.send("http://127.0.0.1:" + server.getAddress().getPort() + "/fail", request(), "UTF-8", 2000, 2000));
            assertEquals("", SlpayUtil.send("http://127.0.0.1:" + closedPort + "/ok", request(), "UTF-8", 2000, 2000));
        } finally {
            server.stop(0);
        }
    }
}
