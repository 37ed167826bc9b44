// Stand-in for the host's paged lists: one slice of an in-memory list.
package org.example.host.services;

import com.atlassian.stash.util.Page;
import com.atlassian.stash.util.PageRequest;
import com.atlassian.stash.util.PageRequestImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a list, cut by the request's start and limit.
 */
public class ListPage<T> implements Page<T> {
    private final List<T> values;
    private final PageRequest next;

    private ListPage(List<T> values, PageRequest next) {
        this.values = values;
        this.next = next;
    }

    /** Cuts the page the request asks for out of the whole list. */
    public static <T> ListPage<T> of(List<T> all, PageRequest request) {
        int start = Math.min(Math.max(request.getStart(), 0), all.size());
        int end = Math.min(start + Math.max(request.getLimit(), 1), all.size());
        PageRequest next = end < all.size() ? new PageRequestImpl(end, request.getLimit()) : null;
        return new ListPage<T>(new ArrayList<T>(all.subList(start, end)), next);
    }

    public Iterable<T> getValues() {
        return values;
    }

    public boolean getIsLastPage() {
        return next == null;
    }

    public PageRequest getNextPageRequest() {
        return next;
    }
}
