/*
 * Stores strings in JSON as URL-encoded UTF-8 and decodes them again on read, passing JSON nulls
 * through unchanged.
 */
package org.tmatesoft.subgit.stash.mirror.json;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.util.BitSet;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;

public class SgJsonStringEncodingAdapter extends TypeAdapter<String> {
    /**
     * Bytes outside ASCII letters, digits and - _ . * are percent-encoded; the set is filled
     * during construction, so an override of initUriSafeChars runs before any subclass fields are
     * assigned.
     */
    private final BitSet safeCharacters = initUriSafeChars();

    protected BitSet initUriSafeChars() {
        BitSet safes = new BitSet(256);
        safes.set('a', 'z' + 1, true);
        safes.set('A', 'Z' + 1, true);
        safes.set('0', '9' + 1, true);
        safes.set('-');
        safes.set('_');
        safes.set('.');
        safes.set('*');
        return safes;
    }

    @Override
    public void write(JsonWriter out, String value) {
        try {
            if (value == null) {
                out.nullValue();
                return;
            }
            byte[] valueBytes = value.getBytes("UTF-8");
            // URLCodec writes a space as '+', so "a b/c" becomes "a+b%2Fc".
            byte[] encodedBytes = URLCodec.encodeUrl(safeCharacters, valueBytes);
            out.value(new String(encodedBytes, "UTF-8"));
        } catch (Throwable e) {
            // Any failure is rethrown unchanged and unchecked.
            throw rethrow(e);
        }
    }

    @Override
    public String read(JsonReader in) {
        try {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            String value = in.nextString();
            byte[] valueBytes = value.getBytes("UTF-8");
            byte[] decodedBytes;
            try {
                // Decoding also turns '+' back into a space.
                decodedBytes = URLCodec.decodeUrl(valueBytes);
            } catch (DecoderException e) {
                // A malformed escape such as "%zz" makes the read return the raw string instead of
                // failing.
                decodedBytes = null;
            }
            return decodedBytes != null ? new String(decodedBytes, "UTF-8") : value;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // rethrows any throwable unchanged, without declaring or wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
