// Stand-in for the host API's Operation: an action run in a security context.
package com.atlassian.stash.util;

public interface Operation<T, E extends Throwable> {
    T perform() throws E;
}
