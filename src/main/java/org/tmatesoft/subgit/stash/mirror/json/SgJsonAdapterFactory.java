package org.tmatesoft.subgit.stash.mirror.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Writes secret values (char and byte arrays) for the mirror pages: through a session's secure
 * writer a secret becomes the key that stands for it, anywhere else it is written as null. Read
 * back, a key gives the stored value and any other text is a new value typed by the user.
 */
public class SgJsonAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        final Class<?> rawType = type.getRawType();
        if (rawType != char[].class && rawType != byte[].class) {
            return null;
        }
        return (TypeAdapter<T>) new TypeAdapter<Object>() {
            @Override
            public void write(JsonWriter out, Object value) throws IOException {
                String text = value != null ? encode(out, value) : null;
                if (text == null) {
                    out.nullValue();
                } else {
                    out.value(text);
                }
            }

            @Override
            public Object read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                Object value = decode(in, in.nextString());
                return rawType == char[].class ? toChars(value) : toBytes(value);
            }
        };
    }

    /**
     * Text written for a secret value.
     */
    protected String encode(JsonWriter out, Object value) throws IOException {
        if (out instanceof SgJsonSecureWriter) {
            return ((SgJsonSecureWriter) out).getStorage().exchangeForKey(value);
        }
        return null;
    }

    /**
     * Secret value (a char or byte array, or a string) for the text read.
     */
    protected Object decode(JsonReader in, String text) throws IOException {
        if (in instanceof SgJsonSecureReader && SgJsonSecureStorage.isKey(text)) {
            return ((SgJsonSecureReader) in).getStorage().exchangeForValue(text);
        }
        return text;
    }

    static char[] toChars(Object value) {
        if (value == null || value instanceof char[]) {
            return (char[]) value;
        }
        if (value instanceof byte[]) {
            CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap((byte[]) value));
            return Arrays.copyOf(chars.array(), chars.limit());
        }
        return value.toString().toCharArray();
    }

    static byte[] toBytes(Object value) {
        if (value == null || value instanceof byte[]) {
            return (byte[]) value;
        }
        if (value instanceof char[]) {
            ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap((char[]) value));
            return Arrays.copyOf(bytes.array(), bytes.limit());
        }
        return value.toString().getBytes(StandardCharsets.UTF_8);
    }
}
