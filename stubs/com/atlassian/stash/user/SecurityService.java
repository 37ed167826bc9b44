// Stand-in for the host API's SecurityService: makes security contexts.
package com.atlassian.stash.user;

public interface SecurityService {
    EscalatedSecurityContext withPermission(Permission permission, String reason);

    EscalatedSecurityContext impersonating(StashUser user, String reason);
}
