/*
 * A CommitTranslation event is turned into text with toString, wrapped in a MESSAGE packet and fed
 * to a MessageForwarder. Its dispatcher calls a listener, which must receive one event with the
 * same revision, commit and direction. A second MESSAGE packet whose text is not a sync message is
 * fed too and must produce no event.
 */
package org.tmatesoft.translator.daemon;

import java.util.ArrayList;
import java.util.List;

import com.bridge.core.lib.model.SkipRecord;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.junit.Test;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.protocol.PacketType;
import org.tmatesoft.translator.sync.CommitTranslation;
import org.tmatesoft.translator.sync.NoOpSyncListener;
import org.tmatesoft.translator.sync.SyncMessage;
import org.tmatesoft.translator.sync.SyncMessageSink;
import org.tmatesoft.translator.sync2.Direction;

import static org.junit.Assert.assertEquals;

/**
 * Progress of a fetch travels from the daemon as MESSAGE packets and reaches the client's listener
 * as the same events ("rN => commit").
 */
public class ProgressMessageTest {

    @Test
    public void fetchedRevisionReachesClientListener() {
        SkipRecord commit = SkipRecord.of(ObjectId.fromString("0123456789abcdef0123456789abcdef01234567"));
        final List<SyncMessage> sent = new ArrayList<SyncMessage>();
        final List<CommitTranslation> received = new ArrayList<CommitTranslation>();

        // Revision 12, Subversion to Git, on "trunk": the kind of event a daemon fetch sends.
        CommitTranslation translation = new CommitTranslation(Direction.SVN_TO_GIT, 12, commit, "trunk");
        MessageForwarder client = new MessageForwarder(new org.tmatesoft.translator.sync.MessageDispatcher(new NoOpSyncListener() {
            @Override
            public void onTranslation(@NotNull CommitTranslation commit) {
                received.add(commit);
            }
        }));
        // The translation's text form is the whole payload; the dispatcher must parse it back into
        // an equal event.
        client.onPacket(Packet.fromArgs(PacketType.MESSAGE, translation.toString()));
        // Text that does not parse must be dropped without throwing and without reaching the
        // listener.
        client.onPacket(Packet.fromArgs(PacketType.MESSAGE, "not a sync message"));

        // Only the first packet counts, so exactly one event arrives.
        assertEquals(1, received.size());
        assertEquals(12, received.get(0).getRevision());
        assertEquals(commit, received.get(0).getCommit());
        assertEquals(Direction.SVN_TO_GIT, received.get(0).getDirection());
    }
}
