package com.fenreria.sdk;

/**
 * Signs a statistics upload: the hex SHA-1 of the body followed by the report secret.
 */
public class Signer {

    public static String sign(String text) {
        return SignatureUtils.sha1(text);
    }
}
