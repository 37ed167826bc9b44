/*
 * Holds a message to or from the daemon as a parsed S-expression tree of the form (command
 * (arguments...) input). build serializes the command, arguments and input with
 * SExpressionParser's writers and parses the text back, so built and received packets have the
 * same tree shape. The accessors walk the tree by child indexes: 0 is the command, 1 the argument
 * list, 2 the input. Through Invocation, a packet exposes the same command, arguments and input as
 * a command line.
 */
package org.tmatesoft.translator.protocol;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import com.shared.git.core.util.ResultUnwrapper;
import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.process.Invocation;
import org.tmatesoft.translator.util.TranslatorException;

public class Packet implements Invocation {

    @Nullable
    public static Packet fromException(@NotNull PacketType command, @NotNull Throwable error) {
        // The printed stack trace is captured as a string; the packet's arguments are the
        // formatted error chain followed by the full trace.
        final StringWriter buffer = new StringWriter();
        final PrintWriter writer = new PrintWriter(buffer);
        error.printStackTrace(writer);

        final String trace = ConsoleReporter.formatErrorChain(error);
        return fromArgs(command, new String[]{trace, buffer.toString()});
    }

    @Nullable
    public static Packet fromArgs(PacketType type, String... args) {
        try {
            return build(type.toString(), null, args);
        } catch (Exception e) {
            if (e instanceof TranslatorException) {
                return null;
            }
            throw e;
        }
    }

    public static Packet fromRequest(Invocation request) {
        ResultUnwrapper.check(request.getCommand(), "Failed to build packet: missing name %s" + request);
        final List tokens = request.getArguments();
        // The arguments are copied into a String array, so each one must be a String.
        final String[] args = (String[]) tokens.toArray(new String[tokens.size()]);
        return build(request.getCommand(), request.getInput(), args);
    }

    @NotNull
    @SneakyThrows
    public static Packet build(@NotNull String command, @Nullable String input, String... arguments) {
        final StringBuffer buffer = new StringBuffer();

        try {
            // For example, build("cmd", null, "a b") gives "(cmd (3:a b ))", while build("cmd",
            // "in") gives "(cmd ()in )". The empty list keeps the input at index 2.
            SExpressionParser.writeOpen(buffer);
            SExpressionParser.writeString(command, buffer);
            // The argument list is written when there is at least one argument or an input follows it.
            if ((arguments != null && arguments.length > 0) || input != null) {
                SExpressionParser.writeOpen(buffer);
                for (String argument : arguments != null ? arguments : new String[0]) {
                    SExpressionParser.writeString(argument, buffer);
                }
                SExpressionParser.writeClose(buffer);
            }
            if (input != null) {
                SExpressionParser.writeString(input, buffer);
            }
            SExpressionParser.writeClose(buffer);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }

        // Parsing the serialized text back turns it into the tree that the accessors navigate.
        final SExpression tokens = new SExpressionParser().parse(buffer.toString());
        return new Packet(tokens);
    }

    private SExpression root;

    public Packet(@NotNull SExpression root) {
        this.root = root;
    }

    @NotNull
    public PacketType getCommand2() {
        // Does a linear match of the command name against each PacketType's string form, giving
        // UNKNOWN when none matches.
        final String token = getCommandName();
        for (PacketType type : PacketType.values()) {
            if (type.toString().equals(token))
                return type;
        }
        return PacketType.UNKNOWN;
    }

    public void write(@NotNull Appendable out) throws IOException {
        getRoot().write(out);
    }

    public String getCommandName() {
        return getString(0);
    }

    @Nullable
    public String getString(int... indexes) {
        // Each index selects a child one level deeper, so getString(1, i) is the i-th argument; a
        // missing step gives null.
        SExpression current = getRoot();
        for (int index : indexes) {
            current = current.getChild(index);
            if (current == null) {
                return null;
            }
        }
        return current.getValue();
    }

    public int getCount(int... indexes) {
        SExpression current = getRoot();
        for (int index : indexes) {
            current = current.getChild(index);
            if (current == null) {
                return 0;
            }
        }
        // Gives 0 when the path is missing or the node has no child list.
        return current.getChildren() != null ? current.getChildren().size() : 0;
    }

    @NotNull
    public String getCommand() {
        return getCommandName();
    }

    @NotNull
    public List getArguments() {
        final int count = getCount(1);
        final List args = new ArrayList(count + 1);
        for (int i = 0; i < count; i++) {
            final String arg = getString(1, i);
            // Entries whose getString is null are skipped, so the result can be shorter than the
            // count.
            if (arg != null)
                args.add(arg);
        }
        return args;
    }

    @NotNull
    public String getInput() {
        final String input = getString(2);
        // A packet without a third element reports an empty input.
        return input == null ? "" : input;
    }

    public String toString() {
        return getRoot().toString();
    }

    @NotNull
    private SExpression getRoot() {
        return root;
    }
}
