// Stand-in for the host API's EscalatedSecurityContext: runs operations with extra permissions or as another user.
package com.atlassian.stash.user;

import com.atlassian.stash.util.Operation;

public interface EscalatedSecurityContext {
    <T, E extends Throwable> T call(Operation<T, E> operation) throws E;

    EscalatedSecurityContext withPermission(Permission permission);
}
