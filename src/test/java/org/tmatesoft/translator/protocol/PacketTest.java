/*
 * Checks the packet wire format from both ends. A packet built from a command, input and arguments
 * is sent through one PacketStream into a string and parsed back by another. Reply packets map
 * their head word to a PacketType, and a word it does not know becomes UNKNOWN. The S-expression
 * parser rejects cut-off or unbalanced text with TranslatorException.
 */
package org.tmatesoft.translator.protocol;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The daemon wire format: a request written by one side is read back unchanged by the other.
 */
public class PacketTest {

    @Test
    public void requestSurvivesTheWire() throws Exception {
        // The input holds spaces and a newline, the second argument holds parentheses and a colon,
        // and the last argument is empty, so the round trip shows none of them are split or lost.
        Packet request = Packet.build("pre-receive", "old new refs/heads/a b\n", "/svn/repo", "a (b) c:d", "");
        StringWriter wire = new StringWriter();
        new PacketStream(new StringReader(""), wire).send(request);

        // a second packet on the same stream stays unread until asked for
        PacketStream stream = new PacketStream(new StringReader(wire + "(ok (done ) )"), new StringWriter());
        Packet received = stream.receive();

        Assert.assertEquals("pre-receive", received.getCommand());
        Assert.assertEquals(Arrays.asList("/svn/repo", "a (b) c:d", ""), received.getArguments());
        Assert.assertEquals("old new refs/heads/a b\n", received.getInput());
        Assert.assertEquals(PacketType.OK, stream.receive().getCommand2());
    }

    @Test
    public void unknownReplyTypeIsUnknown() throws Exception {
        Assert.assertEquals(PacketType.UNKNOWN, new Packet(new SExpressionParser().parse("(bogus )")).getCommand2());
        Assert.assertEquals(PacketType.MESSAGE, Packet.fromArgs(PacketType.MESSAGE, "r1 => abc").getCommand2());
    }

    @Test(expected = TranslatorException.class)
    public void truncatedDataIsMalformed() throws Exception {
        // The 5: prefix announces more data than follows, and both lists are still open when the
        // text ends.
        new SExpressionParser().parse("(fetch (5:abc");
    }

    @Test(expected = TranslatorException.class)
    public void closeWithoutOpenIsMalformed() throws Exception {
        new SExpressionParser().parse(")");
    }
}
