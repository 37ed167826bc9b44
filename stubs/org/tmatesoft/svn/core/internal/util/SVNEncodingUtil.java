// Stands in for the SVN library's class SVNEncodingUtil.
package org.tmatesoft.svn.core.internal.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * URL escaping and character tests.
 */
public final class SVNEncodingUtil {

    private static final String SAFE = "-_.~!$&'()*+,;=:@/";

    private SVNEncodingUtil() {
    }

    public static boolean isASCIIControlChar(char c) {
        return c < 0x20 || c == 0x7F;
    }

    /** Escapes every byte of the UTF-8 form that is not safe in a URL path as %XX. */
    public static String uriEncode(String s) {
        StringBuilder result = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xFF);
            if (c < 0x80 && (Character.isLetterOrDigit(c) || SAFE.indexOf(c) >= 0)) {
                result.append(c);
            } else {
                result.append('%').append(Character.toUpperCase(Character.forDigit((c >> 4) & 0xF, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
            }
        }
        return result.toString();
    }

    /** Turns %XX escapes back into the UTF-8 characters they encode. */
    public static String uriDecode(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); ) {
            if (s.charAt(i) == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 3;
            } else {
                int end = i + Character.charCount(s.codePointAt(i));
                byte[] b = s.substring(i, end).getBytes(StandardCharsets.UTF_8);
                bytes.write(b, 0, b.length);
                i = end;
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
