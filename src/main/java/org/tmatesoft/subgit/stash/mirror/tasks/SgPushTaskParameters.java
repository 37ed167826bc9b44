/*
 * Holds what a push task needs: a console for user output, the pushed ref deltas, and an ordered
 * list of commands for each mirror stage. Instances are assembled with Builder. Calling
 * addCommandFor appends to that stage's list, keeping both order and duplicates. The built object
 * keeps the builder's own map rather than a copy, so commands added to the builder after build()
 * are visible in it.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.translator.process.ConsoleReporter;

public class SgPushTaskParameters {
    /**
     * The declaration order here has no effect; commands run in the order their stage's list holds
     * them.
     */
    public static enum Command {
        SYNC_WITH_DELTAS,
        SYNC,
        PRE_RECEIVE,
        FETCH,
        POST_RECEIVE
    }

    private final ConsoleReporter console;
    private final Collection refDeltas;
    private final Map commands;

    public SgPushTaskParameters(ConsoleReporter console, Collection refDeltas, Map commands) {
        this.console = console;
        this.refDeltas = refDeltas;
        this.commands = commands;
    }

    public ConsoleReporter getConsole() {
        return console;
    }

    public Collection getRefDeltas() {
        return refDeltas;
    }

    /**
     * Never returns null. For example, after adding FETCH and then POST_RECEIVE for one stage,
     * that stage gives [FETCH, POST_RECEIVE] and any other stage gives an empty list.
     */
    public List<Command> getCommandsFor(SgMirrorStage stage) {
        List<Command> list = (List<Command>) commands.get(stage);
        return null != list ? list : Collections.<Command>emptyList();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private ConsoleReporter console;
        private Collection refDeltas;

        private Map commands = new HashMap();

        public Builder setConsole(ConsoleReporter console) {
            this.console = console;
            return this;
        }

        public Builder setRefDeltas(Collection refDeltas) {
            this.refDeltas = refDeltas;
            return this;
        }

        public Builder addCommandFor(SgMirrorStage stage, Command command) {
            if (!commands.containsKey(stage)) {
                // The first command for a stage creates its LinkedList; later ones append to it.
                commands.put(stage, new LinkedList());
            }

            ((List) commands.get(stage)).add(command);
            return this;
        }

        public SgPushTaskParameters build() {
            return new SgPushTaskParameters(console, refDeltas, commands);
        }
    }

}
