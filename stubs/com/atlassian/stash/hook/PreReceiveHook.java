// Stand-in for the host API's PreReceiveHook: a hook that may refuse a push.
package com.atlassian.stash.hook;

import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.repository.RefChange;

import java.util.Collection;

public interface PreReceiveHook {
    boolean onReceive(Repository repository, Collection<RefChange> refChanges, HookResponse hookResponse);
}
