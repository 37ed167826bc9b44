/*
 * Registers three Gson factories, each claiming its types by raw class and returning null for all
 * others, so Gson moves on to the next factory. Files and Subversion locations become plain
 * strings. A settings snapshot becomes one JSON object keyed by option. A scheduler snapshot is
 * written by the adapter Gson would pick without this service, but read back by hand, taking its
 * data through the settings adapter so a posted page yields a snapshot of user settings only.
 */
package org.tmatesoft.subgit.stash.mirror.json;

import com.bridge.core.lib.model.RepoLocation;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskSchedulerSnapshot;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskStatus;
import org.tmatesoft.subgit.stash.mirror.settings.SgSetting;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;

/**
 * The add-on's JSON type adapters: files and Subversion URLs as text, a settings snapshot as an
 * object keyed by each option's JSON key, and a scheduler snapshot read back from a page with its
 * data as the user's settings.
 */
public class SgJsonAdapterFactoryService implements ISgJsonAdapterFactoryService {

    @Override
    public Set<TypeAdapterFactory> getTypeAdapterFactories() {
        // A new set is built on each call, so a caller that adds to it does not change what other
        // callers get.
        return new HashSet<TypeAdapterFactory>(Arrays.asList(new TextFactory(), new SettingsFactory(), new SnapshotFactory()));
    }

    /**
     * Files as their path, Subversion URLs as their text.
     */
    private static class TextFactory implements TypeAdapterFactory {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            final Class<?> rawType = type.getRawType();
            // Returning null tells Gson this factory does not handle the type, so Gson asks the
            // next factory.
            if (rawType != File.class && rawType != RepoLocation.class) {
                return null;
            }
            return (TypeAdapter<T>) new TypeAdapter<Object>() {
                @Override
                public void write(JsonWriter out, Object value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                    } else {
                        // Anything that is not a File here is a RepoLocation, written with its
                        // toString text.
                        out.value(value instanceof File ? ((File) value).getPath() : value.toString());
                    }
                }

                @Override
                public Object read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    String text = in.nextString();
                    if (rawType == File.class) {
                        return new File(text);
                    }
                    // Blank text means no location, so "   " gives null, while " x " is trimmed to
                    // "x" before it is parsed.
                    return text.trim().isEmpty() ? null : RepoLocation.parse(text.trim());
                }
            };
        }
    }

    /**
     * A settings snapshot is written with the value each option has in it; read back it holds the
     * options the user may set (synthetic ones are skipped) as a layer of type USER.
     */
    private static class SettingsFactory implements TypeAdapterFactory {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
            // isAssignableFrom lets subclasses of the snapshot use this adapter too, though read
            // always builds a plain SgSettingsSnapshot.
            if (!SgSettingsSnapshot.class.isAssignableFrom(type.getRawType())) {
                return null;
            }
            return (TypeAdapter<T>) new TypeAdapter<SgSettingsSnapshot>() {
                @Override
                public void write(JsonWriter out, SgSettingsSnapshot value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                        return;
                    }
                    out.beginObject();
                    // Every option is written in the order all() gives and looked up in the
                    // snapshot. Each value goes through this Gson's own adapter for its type, so
                    // char and byte array secrets take whichever array factory the Gson was built
                    // with.
                    for (SgSetting option : SgMirrorOption.all()) {
                        out.name(option.getJsonKey());
                        ((TypeAdapter<Object>) gson.getAdapter(option.getType())).write(out, value.get(option));
                    }
                    out.endObject();
                }

                @Override
                public SgSettingsSnapshot read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    Map<SgSetting, Object> values = new HashMap<SgSetting, Object>();
                    in.beginObject();
                    while (in.hasNext()) {
                        // Keys that name no option, and synthetic options, are passed over with
                        // skipValue so the reader lands on the next name. A repeated key
                        // overwrites the earlier value in the map.
                        SgSetting option = SgMirrorOption.forJsonKey(in.nextName());
                        if (option == null || SgMirrorOption.synthetic().contains(option)) {
                            in.skipValue();
                        } else {
                            values.put(option, gson.getAdapter(option.getType()).read(in));
                        }
                    }
                    in.endObject();
                    // The USER layer holds only the keys found in the JSON, so options missing
                    // from the input are absent, not set to null.
                    return new SgSettingsSnapshot(SgMirrorOption.USER, null, null, values);
                }
            };
        }
    }

    /**
     * Scheduler snapshots are written as they are; read back from a page only the task and the
     * data (the user's settings) are taken.
     */
    private static class SnapshotFactory implements TypeAdapterFactory {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
            // Only the exact class is claimed here, unlike the settings factory.
            if (type.getRawType() != SgTaskSchedulerSnapshot.class) {
                return null;
            }
            // getDelegateAdapter skips this factory, so write reaches the adapter Gson would
            // otherwise use instead of calling back into this one and recursing.
            final TypeAdapter<SgTaskSchedulerSnapshot> delegate =
                    gson.getDelegateAdapter(this, TypeToken.get(SgTaskSchedulerSnapshot.class));
            return (TypeAdapter<T>) new TypeAdapter<SgTaskSchedulerSnapshot>() {
                @Override
                public void write(JsonWriter out, SgTaskSchedulerSnapshot value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public SgTaskSchedulerSnapshot read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    SgTaskSchedulerSnapshot.Builder builder = SgTaskSchedulerSnapshot.builder();
                    in.beginObject();
                    while (in.hasNext()) {
                        String name = in.nextName();
                        // data is read with the settings adapter above, so a posted snapshot
                        // carries user-settable options only. Every field other than data and task
                        // is skipped and never set on the builder.
                        if ("data".equals(name)) {
                            builder.setData(gson.getAdapter(SgSettingsSnapshot.class).read(in));
                        } else if ("task".equals(name)) {
                            builder.setTask(gson.getAdapter(SgTaskStatus.class).read(in));
                        } else {
                            in.skipValue();
                        }
                    }
                    in.endObject();
                    return builder.build();
                }
            };
        }
    }
}
