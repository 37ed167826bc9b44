// Stand-in for the host's entity store: entities kept in memory as rows of columns.
package org.example.host.services;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

/**
 * Rows of each entity type are maps from column name to value. A getter or setter names its
 * column in upper case with underscores (getRepositoryId: REPOSITORY_ID); getID gives the row id.
 * Queries may hold "COLUMN = ?" conditions joined by AND.
 */
public class MemoryActiveObjects implements ActiveObjects {
    private final Map<Class<?>, List<Map<String, Object>>> tables = new HashMap<Class<?>, List<Map<String, Object>>>();
    private int lastId;

    public synchronized <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        Map<String, Object> row = new HashMap<String, Object>();
        // One counter numbers the rows of all entity types, so ids here run on across types rather
        // than each table numbering its own rows.
        row.put("ID", ++lastId);
        for (DBParam param : params) {
            row.put(param.getField().toUpperCase(), param.getValue());
        }
        table(type).add(row);
        return entity(type, row);
    }

    public synchronized <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        return select(type, query).size();
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return find(type, Query.select());
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        List<Map<String, Object>> rows = select(type, query);
        T[] result = (T[]) Array.newInstance(type, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            result[i] = entity(type, rows.get(i));
        }
        return result;
    }

    public synchronized void delete(RawEntity<?>... entities) {
        for (RawEntity<?> entity : entities) {
            Map<String, Object> row = ((Row) Proxy.getInvocationHandler(entity)).row;
            for (List<Map<String, Object>> table : tables.values()) {
                table.remove(row);
            }
        }
    }

    private List<Map<String, Object>> table(Class<?> type) {
        return tables.computeIfAbsent(type, t -> new ArrayList<Map<String, Object>>());
    }

    private List<Map<String, Object>> select(Class<?> type, Query query) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        String where = query == null ? null : query.getWhereClause();
        Object[] params = query == null || query.getWhereParams() == null ? new Object[0] : query.getWhereParams();
        String[] conditions = where == null || where.trim().isEmpty() ? new String[0] : where.trim().split("(?i)\\s+AND\\s+");
        // Only conditions of the form COLUMN = ? joined by AND are understood, and any other where
        // clause throws, while the host's store runs it as SQL.
        if (conditions.length != params.length) {
            throw new IllegalArgumentException("Unsupported query: " + where);
        }
        for (Map<String, Object> row : table(type)) {
            boolean matches = true;
            for (int i = 0; i < conditions.length; i++) {
                String[] parts = conditions[i].split("\\s*=\\s*");
                if (parts.length != 2 || !parts[1].trim().equals("?")) {
                    throw new IllegalArgumentException("Unsupported query condition: " + conditions[i]);
                }
                matches &= Objects.equals(row.get(parts[0].trim().toUpperCase()), params[i]);
            }
            if (matches) {
                result.add(row);
            }
        }
        return result;
    }

    private static <T> T entity(Class<T> type, Map<String, Object> row) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new Row(type, row)));
    }

    /** Column name of a getter or setter: getRepositoryId gives REPOSITORY_ID. */
    private static String column(String accessor) {
        return accessor.substring(accessor.startsWith("is") ? 2 : 3).replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase();
    }

    private static final class Row implements InvocationHandler {
        private final Class<?> type;
        private final Map<String, Object> row;

        Row(Class<?> type, Map<String, Object> row) {
            this.type = type;
            this.row = row;
        }

        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            int arity = args == null ? 0 : args.length;
            if (name.equals("getID") && arity == 0) {
                return row.get("ID");
            } else if (name.equals("getEntityType")) {
                return type;
            } else if (name.equals("equals") && arity == 1) {
                return args[0] != null && Proxy.isProxyClass(args[0].getClass()) && Proxy.getInvocationHandler(args[0]) instanceof Row
                        && ((Row) Proxy.getInvocationHandler(args[0])).row == row;
            } else if (name.equals("hashCode")) {
                return System.identityHashCode(row);
            } else if (name.equals("toString")) {
                return type.getSimpleName() + row;
            } else if ((name.startsWith("get") || name.startsWith("is")) && arity == 0) {
                return row.get(column(name));
            } else if (name.startsWith("set") && arity == 1) {
                row.put(column(name), args[0]);
                return null;
            } else if (name.equals("save") || name.equals("init")) {
                // save does nothing because setters already write into the row; in the host's
                // store, changes made by setters are kept only once save is called.
                return null;
            }
            throw new UnsupportedOperationException(type.getSimpleName() + "." + name);
        }
    }
}
