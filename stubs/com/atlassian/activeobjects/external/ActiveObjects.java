// Stand-in for the host API's ActiveObjects: the plug-in's store of database entities.
package com.atlassian.activeobjects.external;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

public interface ActiveObjects {
    <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);

    <K> int count(Class<? extends RawEntity<K>> type, Query query);

    <T extends RawEntity<K>, K> T[] find(Class<T> type);

    <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query);

    void delete(RawEntity<?>... entities);
}
