package org.tmatesoft.translator.sync2;

import org.tmatesoft.translator.hook.RefUpdate2;

/**
 * Told of every Git ref a sync moves. NONE ignores the updates.
 */
public interface EventHandler {

    EventHandler NONE = new EventHandler() {
        public void onRefUpdate(RefUpdate2 update) {
        }
    };

    void onRefUpdate(RefUpdate2 update);
}
