package org.tmatesoft.subgit.stash.mirror.json;

import com.google.gson.stream.JsonReader;

import java.io.Reader;

/**
 * JSON reader of a page session: secret values posted as keys are exchanged back through the
 * session's storage.
 */
public class SgJsonSecureReader extends JsonReader {

    private final SgJsonSecureStorage storage;

    public SgJsonSecureReader(Reader in, SgJsonSecureStorage storage) {
        super(in);
        this.storage = storage;
    }

    public SgJsonSecureStorage getStorage() {
        return storage;
    }
}
