/*
 * Acts as a Gson JsonWriter that streams JSON to a Writer and, when given a JsonTreeWriter,
 * replays every structural call and value onto it, so one serialization yields both text and an
 * in-memory JsonElement. The storage object is only held here and handed out through getStorage to
 * whatever code writes through this writer. Each override calls the superclass first and then the
 * tree, so both follow the same token sequence.
 */
package org.tmatesoft.subgit.stash.mirror.json;

import com.google.gson.JsonElement;
import com.google.gson.internal.bind.JsonTreeWriter;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Writer;

public class SgJsonSecureWriter extends JsonWriter {
    /**
     * Optional second sink; when it is null every override skips the tree and only text is
     * produced.
     */
    private final JsonTreeWriter tree;
    private final SgJsonSecureStorage storage;

    public SgJsonSecureWriter(Writer out, SgJsonSecureStorage storage) {
        this(out, storage, null);
    }

    public SgJsonSecureWriter(Writer out, SgJsonSecureStorage storage, JsonTreeWriter tree) {
        super(out);
        this.storage = storage;
        this.tree = tree;
    }

    public JsonElement getTree() {
        // Returns the tree built so far, or null when no tree writer was supplied.
        return tree != null ? tree.get() : null;
    }

    public SgJsonSecureStorage getStorage() {
        return storage;
    }

    @Override
    public JsonWriter beginArray() throws IOException {
        // Writing to the stream first means a call the stream rejects throws before the tree is
        // touched, so the two never diverge.
        super.beginArray();
        if (tree != null) tree.beginArray();
        return this;
    }

    @Override
    public JsonWriter endArray() throws IOException {
        super.endArray();
        if (tree != null) tree.endArray();
        return this;
    }

    @Override
    public JsonWriter beginObject() throws IOException {
        super.beginObject();
        if (tree != null) tree.beginObject();
        return this;
    }

    @Override
    public JsonWriter endObject() throws IOException {
        super.endObject();
        if (tree != null) tree.endObject();
        return this;
    }

    @Override
    public JsonWriter name(String name) throws IOException {
        super.name(name);
        if (tree != null) tree.name(name);
        return this;
    }

    @Override
    public JsonWriter value(String value) throws IOException {
        super.value(value);
        // No null is sent to the tree here because Gson's JsonWriter turns value(null) into a call
        // to nullValue, which this class overrides and which already records the null in the tree.
        // The Boolean and Number overloads below follow the same rule.
        if (tree != null && value != null) tree.value(value);
        return this;
    }

    @Override
    public JsonWriter nullValue() throws IOException {
        super.nullValue();
        if (tree != null) tree.nullValue();
        return this;
    }

    @Override
    public JsonWriter value(boolean value) throws IOException {
        super.value(value);
        if (tree != null) tree.value(value);
        return this;
    }

    @Override
    public JsonWriter value(Boolean value) throws IOException {
        super.value(value);
        if (tree != null && value != null) tree.value(value);
        return this;
    }

    @Override
    public JsonWriter value(double value) throws IOException {
        super.value(value);
        if (tree != null) tree.value(value);
        return this;
    }

    @Override
    public JsonWriter value(long value) throws IOException {
        super.value(value);
        if (tree != null) tree.value(value);
        return this;
    }

    @Override
    public JsonWriter value(Number value) throws IOException {
        super.value(value);
        if (tree != null && value != null) tree.value(value);
        return this;
    }

    @Override
    public void flush() throws IOException {
        super.flush();
        if (tree != null) tree.flush();
    }

    @Override
    public void close() throws IOException {
        super.close();
        if (tree != null) tree.close();
    }
}
