/*
 * Splits raw program arguments into an optional command name, an ordered list of plain tokens and
 * a set of -D definitions, and provides static helpers for quoting, unquoting and tokenizing
 * argument strings. The public constructor classifies tokens one by one; the package-private one,
 * used by CommandLineBuilder, takes ready-made parts. Standard input is read on the first call to
 * getInput and cached, unless an input string was supplied at construction.
 */
package org.tmatesoft.translator.process;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.jgit.util.IO;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.AppLogger;

public class CommandLine implements Invocation {

	public static final String DEFINE_PREFIX = "-D";
	public static final String TRUE_VALUE = "true";

	@Nullable
    private final String command;
	@NotNull
    private final List arguments;
	@NotNull
    private final Properties properties;
    private String input;

    /**
     * Wraps in double quotes only strings that contain a space or tab, or any string when
     * forceQuote is set; a b becomes "a b" while ab is returned as is.
     */
    @NotNull
	public static String quote(@NotNull String argument, boolean forceQuote) {
		if (!forceQuote && argument.indexOf(' ') < 0 && argument.indexOf('\t') < 0)
			return argument;

		StringBuilder builder = new StringBuilder();
		builder.append('"');
		builder.append(argument);
		builder.append('"');
		return builder.toString();
	}

	/**
	 * Strips exactly one matching outer pair of double or single quotes; the length check leaves a
	 * lone quote character unchanged.
	 */
	public static String unquote(String quotedArgument) {
		if (quotedArgument.length() >= 2 && quotedArgument.startsWith("\"") &&
				quotedArgument.endsWith("\"")) {
			return quotedArgument.substring(1, quotedArgument.length() - 1);
		} else if (quotedArgument.length() >= 2 && quotedArgument.startsWith("'") &&
				quotedArgument.endsWith("'")) {
			return quotedArgument.substring(1, quotedArgument.length() - 1);
		} else {
			return quotedArgument;
		}
	}

	/**
	 * Tokenizes like a shell. Whitespace separates tokens, a backslash makes the next character
	 * literal even inside quotes, and a quote opens a quoted run only if a matching unescaped
	 * quote follows. For a "b c" d\ e the result is a, b c, d e. An unmatched quote stays in its
	 * token as a literal, and empty tokens, including "", are dropped.
	 */
	@NotNull
	public static List splitArguments(String arguments) {
		List tokens = new ArrayList();

		StringBuilder cur = new StringBuilder();
		char quote = 0;
		boolean escaped = false;

		for (int i = 0; i < arguments.length(); i++) {
			char ch = arguments.charAt(i);

			if (escaped) {
				cur.append(ch);
				escaped = false;
			} else if (ch == '\\') {
				escaped = true;
			} else if (quote != 0) {
				if (ch == quote) {
					quote = 0;
				} else {
					cur.append(ch);
				}
			} else {
				if (Character.isWhitespace(ch)) {
					if (cur.toString().length() != 0) {
						tokens.add(cur.toString());
					}
					cur = new StringBuilder();
				} else {
					if (ch == '"' || ch == '\'') {
						if (hasClosingQuote(arguments, ch, i + 1)) {
							quote = ch;
							continue;
						}
					}
					cur.append(ch);
				}
			}
		}

		if (cur.length() > 0) {
			tokens.add(cur.toString());
		}

		return tokens;

	}

	/**
	 * Starts at index 1 or later so that charAt(i - 1) stays in range; a quote preceded by a
	 * backslash does not count as closing.
	 */
	private static boolean hasClosingQuote(String line, char q, int fromIndex) {
		for (int i = Math.max(1, fromIndex); i < line.length(); i++) {
			if (line.charAt(i) == q && line.charAt(i - 1) != '\\') {
				return true;
			}
		}
		return false;
	}

	/**
	 * Quotes each separator-delimited entry that holds whitespace and follows every entry,
	 * including the last, with a separator; on a colon-separated platform a b:c gives "a b":c:.
	 */
	@NotNull
	public static String quotePathList(@NotNull String pathList) {
		StringBuilder sb = new StringBuilder();
		StringTokenizer st = new StringTokenizer(pathList, File.pathSeparator);

		while (st.hasMoreTokens()) {
			sb.append(quote(st.nextToken(), false));
			sb.append(File.pathSeparator);
		}

		return sb.toString();
	}

    public CommandLine(@NotNull String[] inputArgs) {
		properties = new Properties();

		if (inputArgs.length == 0) {
            command = null;
			arguments = Collections.emptyList();
		} else {
			String possibleCommandName = inputArgs[0];

			// A leading option or -D token means there is no command name, so every token,
			// including the first, is classified. Otherwise the trimmed first token is the
			// command. For example, push -Dk=v --force gives command push, argument --force and
			// property k=v. With zero or one token the argument list is an immutable empty list.
			if (isOption(possibleCommandName) || isDefine(possibleCommandName)) {
				//first argument looks like an option
				command = null;
				arguments = new ArrayList(inputArgs.length);
				for (String token : inputArgs) {
					parseToken(token);
				}
			} else {
				command = possibleCommandName.trim();
				if (inputArgs.length == 1) {
					arguments = Collections.emptyList();
				} else {
					arguments = new ArrayList(inputArgs.length - 1);
					for (int i = 1; i < inputArgs.length; ++i) {
						parseToken(inputArgs[i]);
					}
				}
			}
		}
        this.input = null;
    }

    private void parseToken(String arg) {
        if (isDefine(arg)) {
            parseDefine(arg.trim());
        } else {
			addArgument(arg.trim());
        }
    }

	/**
	 * Splits at the first '=', so the value may contain more '=' characters. The value is
	 * unquoted, so -Dk='a b' stores a b, and a definition without '=' stores true. A repeated key
	 * keeps its last value. The assert holds because parseToken trims before calling.
	 */
	private void parseDefine(String arg) {
		assert arg.startsWith(DEFINE_PREFIX);
		String definition = arg.substring(DEFINE_PREFIX.length());
		String key;
		String value;
		int index = definition.indexOf('=');
		if (index < 0) {
			key = definition;
			value = TRUE_VALUE;
		} else {
			key = definition.substring(0, index);
			value = unquote(definition.substring(index + "=".length()));
		}
		this.properties.setProperty(key, value);
	}

	private void addArgument(String arg) {
        this.arguments.add(arg);
    }

    /**
     * Keeps the given list and Properties without copying, and because input is supplied here,
     * getInput on such an instance never reads standard input.
     */
    CommandLine(
			@Nullable String command,
			@NotNull List arguments,
			@NotNull String input,
			@NotNull Properties properties) {
        this.command = command;
        this.arguments = arguments;
        this.input = input;
		this.properties = properties;
    }

    private boolean isDefine(String arg) {
        if (arg == null)
            return false;
        return arg.trim().startsWith(DEFINE_PREFIX);
    }

    private boolean isOption(String arg) {
        if (arg == null)
            return false;
        String trimmed = arg.trim();
        return trimmed.startsWith("-") &&
                !this.isDefine(trimmed);
    }

	@Nullable
    public String getCommand() {
        return command;
    }

	@NotNull
    public List getArguments() {
        return arguments;
    }

	@NotNull
	public String getInput() {
        // Reads all of System.in up to end of stream on first use and keeps the text for later
        // calls.
        if (this.input == null) {
            this.input = readStream(System.in);
        }
        return this.input;
    }

	@NotNull
	public Properties getProperties() {
		return properties;
    }

    @NotNull
    public List getAllArguments() {
        if (command == null)
            return getArguments();
        List list = new ArrayList(getArguments().size() + 1);
        list.add(command);
        list.addAll(getArguments());
        return list;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (this.command != null) {
            sb.append(this.command);
            sb.append(' ');
        }
        for (Object arg : this.arguments) {
            String strArg = (String) arg;
            // Options are written bare and other tokens go through ConsoleReporter.quoteIfNeeded;
            // definitions follow as -Dkey=value in the iteration order of the Properties.
            if (isOption(strArg)) {
                sb.append(strArg);
            } else {
                sb.append(ConsoleReporter.quoteIfNeeded(strArg));
            }
            sb.append(' ');
        }
        Set<Map.Entry<Object, Object>> properties = this.properties.entrySet();
        for (Map.Entry entry : properties) {
			String key = (String) entry.getKey();
			Object value = entry.getValue();

			sb.append(DEFINE_PREFIX);
			sb.append(key);
			sb.append('=');
			sb.append(value);
            sb.append(' ');
        }
        return sb.toString().trim();
    }

	@NotNull
    public static String readStream(@NotNull InputStream stream) {
        try {
            // Decodes as UTF-8 and falls back to the platform charset if UTF-8 is reported as
            // unsupported. A read failure is logged and gives an empty string. In every case reset
            // is tried afterwards, and if it fails that is only logged.
            ByteBuffer bb = IO.readWholeStream(stream, 128);
            try {
                return new String(bb.array(), bb.position(), bb.limit(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return new String(bb.array(), bb.position(), bb.limit());
            }
        } catch (IOException e) {
            AppLogger.getLogger().info(e, "Cannot read input stream.");
            return "";
        } finally {
            try {
                stream.reset();
            } catch (IOException e) {
                AppLogger.getLogger().info(e);
            }
        }
    }
}
