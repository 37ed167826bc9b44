// Stand-in for the host API's UncheckedOperation: an action that throws no checked exception.
package com.atlassian.stash.util;

public interface UncheckedOperation<T> extends Operation<T, RuntimeException> {
    T perform();
}
