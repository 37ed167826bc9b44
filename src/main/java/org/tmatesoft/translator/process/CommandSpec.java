/*
 * Describes one command of the tool (its name, visibility, sub-commands and options) and renders
 * its help text. The lists come directly from a CommandSpecBuilder. Each text piece, such as the
 * summary, description, usage suffix and option value placeholders, is looked up in Messages by
 * the command's name. appendHelp writes an info line, a usage line, the indented description and a
 * table of visible sub-commands and options, in that order.
 */
package org.tmatesoft.translator.process;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.Messages;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.TranslatorException;

public class CommandSpec {

	/**
	 * The column where appendNameAndSummary starts the summary. Names may be at most 10 characters
	 * long, so that at least three spaces separate name and summary.
	 */
	private static final int NAME_COLUMN_WIDTH = 13;

	@Nullable
	private final String name;
    private final boolean visible;
	@NotNull
    private final List options;
	@NotNull
    private List commands;

	CommandSpec(@NotNull CommandSpecBuilder builder) {
		this.name = builder.getName();
		this.visible = builder.isVisible();
		// Holds the builder's own lists, not copies.
		this.options = builder.options;
		this.commands = builder.commands;
	}

	@Nullable
	public String getName() {
		return name;
	}

    public boolean isVisible() {
        return visible;
    }

	@NotNull
    public String getSummary() throws CommandException {
        return Messages.getInstance().getPreview(getName());
    }

	@NotNull
    public String getDescription() throws TranslatorException {
        return Messages.getInstance().getDescription(getName());
    }

	@Nullable
	public String getUsageSuffix() {
		return Messages.getInstance().getCommandValue(getName());
	}

	public boolean isVarargs() {
		return Messages.getInstance().hasNoValue(getName());
	}

	@NotNull
	public List getOptions() {
		return options;
	}

	@NotNull
    public List getCommands() {
        return commands;
    }

	/**
	 * Pads the name to NAME_COLUMN_WIDTH. For push (4 characters) it adds 9 spaces, so the summary
	 * starts at column 13. A name of 11 or more characters leaves 2 or fewer spaces and throws. A
	 * spec without a name adds nothing.
	 */
	@NotNull
	public StringBuilder appendNameAndSummary(@NotNull StringBuilder builder) throws CommandException {
		String commandName = getName();
		if (commandName == null)
			return builder;

		builder.append(commandName);

		int spacerLength = NAME_COLUMN_WIDTH - commandName.length();
		if (spacerLength <= 2)
			throw CommandException.create("Command name " + commandName + " is too long");

		for (int i = 0; i < spacerLength; i++) {
			builder.append(' ');
		}

		builder.append(getSummary());

		return builder;
    }

	@NotNull
	public StringBuilder appendHelp(@NotNull StringBuilder builder) throws TranslatorException {
		appendInfo(builder);
		builder.append("\n");

		appendUsage(builder);
		appendDescription(builder);
		appendValidItems(builder);

		return builder;
	}

	@NotNull
	private StringBuilder appendInfo(@NotNull StringBuilder builder) throws CommandException {
		builder.append("info: ");
		builder.append(getSummary());
		return builder;
	}

	private void appendUsage(@NotNull StringBuilder builder) {
		String commandName = getName();
		if (commandName == null)
			return;

		builder.append("usage: ");
		builder.append(ProductVersion.getInstance().getScriptName());
		builder.append(' ');
		builder.append(commandName);

		// valuePos marks the end of the command name, so the first visible sub-command gets a
		// leading space and each later one a '|', giving name a|b. Visible options follow as
		// [flag] or [flag value]; the placeholder appears only when the option takes a value and
		// Messages has text for it. The usage suffix comes last, with ... added for varargs.
		int valuePos = builder.length();
		for (Iterator iterator = getCommands().iterator(); iterator.hasNext(); ) {
			Option option = (Option) iterator.next();

			if (!option.isVisible())
				continue;

			if (builder.length() == valuePos) {
				builder.append(" ");
			} else {
				builder.append("|");
			}

			builder.append(option.getLongName());
		}

		for (Iterator iterator = getOptions().iterator(); iterator.hasNext(); ) {
			Option option = (Option) iterator.next();

			if (!option.isVisible())
				continue;

			builder.append(" [");
			builder.append(option.getFlagName());
			if (option.isValueRequired()) {
				String optionValue = Messages.getInstance().getOptionValue(commandName, option);
				if (optionValue != null) {
					builder.append(" ");
					builder.append(optionValue);
				}
			}
			builder.append("]");
		}

		String commandValue = getUsageSuffix();
		if (commandValue != null) {
			builder.append(' ');
			builder.append(commandValue);

			if (isVarargs()) {
				builder.append("...");
			}
		}
	}

	private void appendDescription(@NotNull StringBuilder builder) throws TranslatorException {
		String description = getDescription();
		/*
		 * Indent each line in the description of the command by two spaces
		 */
		String tab = "  ";

		description = tab + description.trim().replaceAll("\n", "\n" + tab);
		builder.append("\n\n");
		builder.append(description);
	}

	private boolean hasVisibleItems() {
		for (Iterator iterator = getCommands().iterator(); iterator.hasNext(); ) {
			Option option = (Option) iterator.next();

			if (option.isVisible())
				return true;
		}
		for (Iterator iterator = getOptions().iterator(); iterator.hasNext(); ) {
			Option option = (Option) iterator.next();

			if (option.isVisible())
				return true;
		}

		return false;
	}

	/**
	 * Always starts with a newline, then returns if nothing is visible or the spec has no name.
	 * The heading depends on which lists are non-empty, counting invisible entries too, and
	 * sub-commands are listed before options.
	 */
	private void appendValidItems(@NotNull StringBuilder builder) throws TranslatorException {
		builder.append("\n");

		if (!hasVisibleItems())
			return;

		String commandName = getName();
		if (commandName == null)
			return;

		String tab = "                            ";

		builder.append("\n");
		if (!getCommands().isEmpty() && getOptions().isEmpty()) {
			builder.append("Valid commands:");
		} else if (!getCommands().isEmpty()) {
			builder.append("Valid commands and options:");
		} else {
			builder.append("Valid options:");
		}

		List items = new ArrayList(getCommands());
		items.addAll(getOptions());

		for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
			Option option = (Option) iterator.next();

			if (!option.isVisible())
				continue;

			builder.append("\n\n");

			builder.append("  ");
			int beforeUsage = builder.length();
			option.appendUsage(builder, commandName);
			int afterUsage = builder.length();
			int charactersPerEntry = afterUsage - beforeUsage;
			// Pads so that the description starts at column 28, the width of tab. After the
			// two-space indent, a 10-character usage gets 13 spaces plus " : ", so 2 + 10 + 13 + 3
			// = 28. A usage longer than 23 characters gets no padding, and its description moves
			// below a blank line, indented by tab. Continuation lines use the same indent.
			int numberOfSpacings = tab.length() - charactersPerEntry - 5;

			for (int index = 0; index < numberOfSpacings; index++) {
				builder.append(" ");
			}
			builder.append(" : ");

			if (tab.length() - charactersPerEntry - 5 < 0) {
				builder.append("\n").append("\n").append(tab);
			}
			String description = option.getDescription(commandName).trim()
					.replaceAll("\n", "\n" + tab);
			builder.append(description);
		}
		builder.append("\n");
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		String name = getName();
		if (name == null) {
			name = "";
		}
		sb.append(name);

		// Lists the name and the flag names of all options, visible or not; sub-commands are left
		// out.
		for (Iterator iterator = options.iterator(); iterator.hasNext(); ) {
			Option option = (Option) iterator.next();

			sb.append(' ');
			sb.append(option.getFlagName());
		}
		return sb.toString();
	}
}
