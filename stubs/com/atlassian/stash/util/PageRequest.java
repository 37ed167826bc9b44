// Stand-in for the host API's PageRequest: which slice of a list to return.
package com.atlassian.stash.util;

public interface PageRequest {
    int getStart();

    int getLimit();
}
