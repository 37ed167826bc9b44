// Stand-in for the host API's Page: one slice of a list.
package com.atlassian.stash.util;

public interface Page<T> {
    Iterable<T> getValues();

    boolean getIsLastPage();

    PageRequest getNextPageRequest();
}
