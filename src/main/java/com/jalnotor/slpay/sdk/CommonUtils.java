/*
 * Provides string helpers: an empty check and a key-sorted join of a map.
 */
package com.jalnotor.slpay.sdk;

import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class CommonUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * 将Map按key排序后转换成key1=value1&key2=value2的形式
     */
    public static String coverMap2String(Map<String, String> data) {
        // Sorting through a TreeMap turns {b=2, a=1} into a=1&b=2. Values are not escaped, a null
        // value prints as null, and an empty map gives an empty string.
        return new TreeMap<>(data).entrySet().stream()
                .map(en -> en.getKey() + "=" + en.getValue())
                .collect(Collectors.joining("&"));
    }
}
