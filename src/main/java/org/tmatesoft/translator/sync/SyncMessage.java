package org.tmatesoft.translator.sync;

import java.io.Serializable;

/**
 * One event of a sync, as sent from the daemon to its clients. Its toString() text is what goes
 * over the wire, and the type's parse() reads it back.
 */
public interface SyncMessage extends Serializable {
}
