package org.tmatesoft.subgit.stash.mirror.json;

import com.google.gson.TypeAdapterFactory;

import java.util.Set;

/**
 * Supplies the JSON type adapters shared by the add-on's JSON conversions (pages and stored
 * settings alike).
 */
public interface ISgJsonAdapterFactoryService {

    Set<TypeAdapterFactory> getTypeAdapterFactories();
}
