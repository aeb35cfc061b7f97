// Stand-in for the billing helper's Base64 coder: hands on to java.util.Base64.
package com.bririmex.core.util;

public class Base64 {
    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
