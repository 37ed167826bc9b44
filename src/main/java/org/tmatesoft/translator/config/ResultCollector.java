/*
 * Gathers Result objects and exposes all of their items together.
 */
package org.tmatesoft.translator.config;

import java.util.ArrayList;
import java.util.List;

public class ResultCollector {

    private final List results = new ArrayList();

    public void add(Result result) {
        results.add(result);
    }

    /**
     * With exactly one result, returns that result's getItems value as it is. Otherwise it copies
     * all items, in insertion order, into a new list, which is empty when nothing was added.
     */
    public List getAll() {
        if (results.size() == 1) {
            return ((Result) results.get(0)).getItems();
        }
        List all = new ArrayList();
        for (Object v : results) {
            Result result = (Result) v;
            all.addAll(result.getItems());
        }
        return all;
    }

    public boolean hasAny() {
        for (Object v : results) {
            Result result = (Result) v;
            if (result.hasItems()) {
                return true;
            }
        }
        return false;
    }
}
