package org.tmatesoft.subgit.stash.mirror.json;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Secret values (passwords, keys, uploaded files) of one page session. The page only ever sees a
 * key that stands for the value; the key is exchanged back for the value when the page posts it.
 */
public class SgJsonSecureStorage {

    static final String KEY_PREFIX = "secure:";

    private final Map<String, Object> values = new HashMap<String, Object>();

    /**
     * Stores a byte or char array and returns its key; an equal value already stored keeps its
     * key, so repeated writes of the same state look the same.
     */
    @NotNull
    public synchronized String exchangeForKey(@NotNull Object value) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (sameValue(entry.getValue(), value)) {
                return entry.getKey();
            }
        }
        String key = KEY_PREFIX + UUID.randomUUID();
        values.put(key, value);
        return key;
    }

    /**
     * The value stored under the key, null for an unknown key.
     */
    @Nullable
    public synchronized Object exchangeForValue(@Nullable String key) {
        return key != null ? values.get(key) : null;
    }

    public static boolean isKey(@Nullable String value) {
        return value != null && value.startsWith(KEY_PREFIX);
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        }
        if (a instanceof char[] && b instanceof char[]) {
            return Arrays.equals((char[]) a, (char[]) b);
        }
        return false;
    }
}
