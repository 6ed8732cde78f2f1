/*
 * Builds a request signature: map entries are sorted by key, joined as key=value with commas, and
 * hashed with SHA-1 into lowercase hex. If SHA-1 is unavailable, the failure surfaces as a
 * DigestException thrown through rethrow without a throws clause.
 */
package com.fenreria.sdk;

import android.text.TextUtils;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

class SignatureUtils {

    static String sign(Map<String, ?> params) {
        String paramsStr = "";
        // Keys are sorted by String natural order, which is case-sensitive: {b=2, A=1, a=3} gives
        // "A=1,a=3,b=2".
        List<String> keys = sortKeys(getSortedKeys(params));
        for (String key : keys) {
            // Adds a comma only between pairs, since each pair already makes the text non-empty.
            if (!TextUtils.isEmpty(paramsStr)) {
                paramsStr += ",";
            }
            // Values go through string concatenation, so null shows as "null" and objects use
            // toString.
            paramsStr += key + "=" + params.get(key);
        }
        return sha1(paramsStr);
    }

    /**
     * Lowercase hex SHA-1 of the text's bytes.
     */
    static String sha1(String paramsStr) {
        String signature = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("sha1");
            // getBytes uses the platform default charset, so non-ASCII values are hashed in that
            // charset.
            digest.update(paramsStr.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking to 0..255 keeps negative bytes from giving sign-extended hex. Byte -1
                // gives "ff"; byte 10 gives "a", which is padded to "0a".
                String shaHex = Integer.toHexString(messageDigest[i] & 0xFF);
                if (shaHex.length() < 2) {
                    hexString.append(0);
                }
                hexString.append(shaHex);
            }
            signature = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // rethrow throws the exception itself, so this throw statement never runs. It only
            // lets the compiler see that the method ends here.
            throw rethrow(new DigestException("签名错误！"));
        }

        return signature;
    }

    private static List<String> getSortedKeys(Map<String, ?> params) {
        List<String> keys = new ArrayList<>();

        Set<? extends Map.Entry<String, ?>> entries = params.entrySet();
        for (Map.Entry<String, ?> entry : entries) {
            keys.add(entry.getKey());
        }

        return keys;
    }

    private static List<String> sortKeys(List<String> keys) {
        Collections.sort(keys);

        return keys;
    }

    // Throws the checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
