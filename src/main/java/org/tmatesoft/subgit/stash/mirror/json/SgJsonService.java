/*
 * Serializes objects to JSON with Gson using per-session storage, and can emit only the changes
 * between a previous JSON tree and a new one. Sessions are keyed by any object and
 * reference-counted: openSession or getStorage creates storage, releaseSession lowers the count
 * and stamps the time, and cleanup later drops sessions that are unused and idle past the TTL.
 * Every write, read and tree build goes through a secure writer or reader over the session's
 * storage.
 */
package org.tmatesoft.subgit.stash.mirror.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.JsonTreeWriter;

import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.output.NullWriter;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.util.ISgCleanable;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;

public class SgJsonService implements ISgCleanable {
    /**
     * Milliseconds an unused session survives after its last release: 10 * 1000 = 10 seconds.
     */
    private static final long SESSION_TTL = 10 * 1000;

    /**
     * Value put under a key that the original tree had and the new tree lacks, so the emitted diff
     * shows the removal.
     */
    private static final JsonPrimitive DELETE_NODE_MARKER = new JsonPrimitive(new BigDecimal("2e2048"));

    private final Gson gson;
    private final Gson encryptedGson;
    /**
     * Storage, open count and last release time in milliseconds per key; all three maps are
     * touched only inside synchronized methods.
     */
    private final Map sessions;
    private final Map users;
    private final Map releaseTime;

    private final Logger log;

    public SgJsonService(SgLoggerFactory loggerFactory, ISgJsonAdapterFactoryService adapterService) {
        this.log = loggerFactory != null ? loggerFactory.getLogger("json") : null;
        Set factories = adapterService.getTypeAdapterFactories();
        this.gson = createGson(new SgJsonAdapterFactory(), factories);
        this.encryptedGson = createGson(new SgJsonEncryptionAdapterFactory(), factories);
        this.sessions = new HashMap();
        this.users = new HashMap();
        this.releaseTime = new HashMap();
    }

    public Gson getGson() {
        return gson;
    }

    public Gson getEncryptedGson() {
        return encryptedGson;
    }

    private static Gson createGson(TypeAdapterFactory encryptionFactory, Set factories) {
        // serializeNulls keeps null fields in the output as explicit nulls instead of dropping
        // them.
        GsonBuilder builder = new GsonBuilder()
                .serializeNulls()
                .registerTypeAdapterFactory(encryptionFactory);

        for (Iterator factoryIt = factories.iterator(); factoryIt.hasNext(); ) {
            TypeAdapterFactory factory = (TypeAdapterFactory) factoryIt.next();
            builder.registerTypeAdapterFactory(factory);
        }

        return builder.create();
    }

    public synchronized SgJsonSecureStorage openSession(Object sessionKey) {
        if (!sessions.containsKey(sessionKey)) {
            sessions.put(sessionKey, new SgJsonSecureStorage());
        }
        // Each open adds one user, starting at 1 for a new key; getStorage opens only when no
        // storage exists, so repeated lookups do not raise the count.
        users.put(sessionKey, users.containsKey(sessionKey) ? ((Integer) users.get(sessionKey)).intValue() + 1 : 1);
        return (SgJsonSecureStorage) sessions.get(sessionKey);
    }

    public synchronized SgJsonSecureStorage getStorage(Object sessionKey) {
        SgJsonSecureStorage storage = (SgJsonSecureStorage) sessions.get(sessionKey);
        return storage != null ? storage : openSession(sessionKey);
    }

    public synchronized void releaseSession(Object sessionKey) {
        // The count never goes below zero; a release for an unknown key records 0 and a time,
        // making that key eligible for cleanup.
        if (users.containsKey(sessionKey) && ((Integer) users.get(sessionKey)).intValue() > 0) {
            users.put(sessionKey, ((Integer) users.get(sessionKey)).intValue() - 1);
        } else {
            users.put(sessionKey, 0);
        }
        releaseTime.put(sessionKey, System.currentTimeMillis());
    }

    public synchronized void cleanup() {
        // Only keys released at least once are candidates; iterating a copy allows removing from
        // the maps inside the loop.
        Set<Object> sessionKeys = new HashSet(releaseTime.keySet());
        long currentTime = System.currentTimeMillis();
        for (Object key : sessionKeys) {
            // Example: a key with count 0 released at 1,000 ms is removed by a cleanup at 11,001
            // ms but kept at 11,000 ms.
            if ((!users.containsKey(key) || ((Integer) users.get(key)).intValue() == 0) && currentTime - ((Long) releaseTime.get(key)).longValue() > SESSION_TTL) {
                users.remove(key);
                sessions.remove(key);
                releaseTime.remove(key);
                if (log != null) {
                    log.info("session data removed for [" + key + "]");
                }
            }
        }
    }

    public void write(Object src, Object sessionKey, Writer writer) {
        try {
            // A null source is written as the literal null without opening a session.
            if (src == null) {
                writer.write("null");
                return;
            }
            SgJsonSecureStorage storage = getStorage(sessionKey);
            SgJsonSecureWriter secureWriter = new SgJsonSecureWriter(writer, storage);
            gson.toJson(src, src.getClass(), secureWriter);
            secureWriter.flush();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public Object read(Reader reader, Object sessionKey, Class type) {
        SgJsonSecureStorage storage = getStorage(sessionKey);
        SgJsonSecureReader secureReader = new SgJsonSecureReader(reader, storage);
        return gson.fromJson(secureReader, type);
    }

    public JsonElement writeDiff(JsonElement originalTree, Object src, Object sessionKey, Writer writer) {
        JsonElement newTree = writeToTree(src, sessionKey);
        // Without an original tree the whole new tree is the diff; a null diff means nothing
        // changed and nothing is written.
        JsonElement diff = originalTree != null ? computeDiff(newTree, originalTree) : newTree;
        if (diff != null) {
            gson.toJson(diff, writer);
        }
        // A second tree is built because computeDiff edits newTree in place, removing unchanged
        // keys and adding markers; the fresh tree is the one to pass back as the next original.
        return writeToTree(src, sessionKey);
    }

    private JsonElement computeDiff(JsonElement newTree, JsonElement originalTree) {
        // Different element kinds, such as an object replacing a primitive, count as a full
        // change; two JsonNull values fall through every branch and return null.
        if (newTree.getClass() != originalTree.getClass()) return newTree;
        if (newTree.isJsonPrimitive()) {
            JsonPrimitive p1 = newTree.getAsJsonPrimitive();
            JsonPrimitive p2 = originalTree.getAsJsonPrimitive();
            if (p1.isBoolean() != p2.isBoolean() || p1.isNumber() != p2.isNumber() || p1.isString() != p2.isString()) {
                return newTree;
            }
            // Primitives of the same kind compare by their string form.
            return !newTree.getAsString().equals(originalTree.getAsString()) ? newTree : null;
        }
        if (newTree.isJsonObject()) {
            JsonObject o1 = newTree.getAsJsonObject();
            JsonObject o2 = originalTree.getAsJsonObject();
            // Copied before markers are added, so the loop below neither sees the markers nor
            // iterates a set it changes.
            Set newElems = new HashSet(o1.entrySet());
            for (Iterator elemIt = o2.entrySet().iterator(); elemIt.hasNext(); ) {
                Map.Entry elem = (Map.Entry) elemIt.next();
                String key = (String) elem.getKey();
                if (!o1.has(key)) {
                    o1.add(key, DELETE_NODE_MARKER);
                }
            }

            // Example: new {a:1,b:2} against original {a:1,c:3}: c gets the marker, a diffs to
            // null and is removed, b is new and kept whole, giving {b:2,c:marker}.
            for (Iterator elemIt = newElems.iterator(); elemIt.hasNext(); ) {
                Map.Entry elem = (Map.Entry) elemIt.next();
                String key = (String) elem.getKey();
                JsonElement element = (JsonElement) elem.getValue();
                if (!o2.has(key)) {
                    continue;
                }
                element = computeDiff(element, o2.get(key));
                if (element != null) {
                    o1.add(key, element);
                } else {
                    o1.remove(key);
                }
            }

            // An object left with no entries means no change.
            return !o1.entrySet().isEmpty() ? o1 : null;
        }
        if (newTree.isJsonArray()) {
            JsonArray a1 = newTree.getAsJsonArray();
            JsonArray a2 = originalTree.getAsJsonArray();
            // Arrays are all or nothing: any size or element difference returns the whole new
            // array.
            if (a1.size() != a2.size()) {
                return a1;
            }
            for (int i = 0; i < a1.size(); i++) {
                // Each element is diffed as a serialized copy, so the in-place edits of the
                // recursive call leave a1 whole for returning.
                if (computeDiff(gson.toJsonTree(a1.get(i)), a2.get(i)) != null) {
                    return a1;
                }
            }
        }
        return null;
    }

    private JsonElement writeToTree(Object src, Object sessionKey) {
        SgJsonSecureStorage storage = getStorage(sessionKey);
        // Text goes to a NullWriter and is discarded; only the tree built alongside it is
        // returned.
        SgJsonSecureWriter jsonWriter = new SgJsonSecureWriter(new NullWriter(), storage, new JsonTreeWriter());
        gson.toJson(src, src.getClass(), jsonWriter);
        return jsonWriter.getTree();
    }

    // rethrows any throwable unchanged, without declaring or wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
