package org.tmatesoft.translator.command;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.Invocation;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Arguments of the {@code install} command (and of the one-time {@code import}, which takes the same ones):
 * {@code install [--rebuild] [--shared-daemon DIR] [--layout std|directory|auto] [--confirm] [--repository] PATH}.
 *
 * @see InstallCommand
 */
public class InstallArguments extends AbstractCommand implements FileProvider {

    /**
     * {@code --rebuild}: translate the whole history again instead of going on from the last translated revision.
     */
    public static final Option installModeOption = Option.create("rebuild", null, false, true);
    public static final Option sharedDaemonOption = Option.create("shared-daemon", "d", true, true);
    /**
     * The repository path may also be given as {@code --repository PATH} (hidden, like configure's --svn-url).
     */
    public static final Option repositoryPathOption = Option.create("repository", null, true, true, false);
    public static final Option layoutOption = Option.create("layout", null, true, true);
    /**
     * {@code --confirm}: take the default answer of every question instead of asking.
     */
    public static final Option confirmOption = Option.create("confirm", null, false, true);

    /**
     * The options install and import accept.
     */
    static final List<Option> OPTIONS = Arrays.asList(installModeOption, sharedDaemonOption, repositoryPathOption, layoutOption, confirmOption);

    /**
     * Groups of options an arguments class accepts.
     */
    protected enum OptionGroup {
        /** Every option the arguments class (and its parents) declares as a public static field. */
        DEFAULT("default");

        private final String name;

        OptionGroup(@NotNull String name) {
            this.name = name;
        }

        @NotNull
        public String getName() {
            return name;
        }
    }

    public InstallArguments(@NotNull Invocation invocation) throws TranslatorException {
        super(invocation);
    }

    @NotNull
    @Override
    protected Option createOption(@NotNull String name, boolean longName) {
        return findOptionIn(name, longName, OPTIONS);
    }

    /**
     * Finds an option among those of the group: for {@link OptionGroup#DEFAULT}, the public static options of the
     * runtime class (a subclass's options included).
     */
    @NotNull
    protected Option createGroupedOption(@NotNull String name, boolean longName, @NotNull String group) {
        final List<Option> options = new ArrayList<Option>();
        if (OptionGroup.DEFAULT.getName().equals(group)) {
            for (Field field : getClass().getFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == Option.class) {
                    try {
                        options.add((Option) field.get(null));
                    } catch (IllegalAccessException e) {
                        // public fields only: not reached
                    }
                }
            }
        }
        return findOptionIn(name, longName, options);
    }

    @Override
    protected void configure() throws CommandException {
        validateOptions();
    }

    /**
     * One repository path (positional or {@code --repository}) and a known layout name.
     */
    protected void validateOptions() throws CommandException {
        final int paths = getPositionalArgs().size() + (hasOption(repositoryPathOption) ? 1 : 0);
        if (paths == 0) {
            throw CommandException.create("Repository path is not specified.");
        } else if (paths != 1) {
            throw CommandException.create("More than one path specified.");
        }
        final String layout = getLayout();
        if (layout != null && !ConfigureArguments.LAYOUT_STD.equals(layout) && !ConfigureArguments.LAYOUT_DIRECTORY.equals(layout)
                && !ConfigureArguments.LAYOUT_AUTO.equals(layout)) {
            throw CommandException.create("Unknown layout '%s', should be one of '%s, %s, %s'.", layout,
                    ConfigureArguments.LAYOUT_STD, ConfigureArguments.LAYOUT_DIRECTORY, ConfigureArguments.LAYOUT_AUTO);
        }
    }

    /**
     * The name the command was run under ("install" or "import"), for messages that tell the user what to run.
     */
    @NotNull
    public String getCommandName() {
        final String name = getName();
        return name == null ? "install" : name;
    }

    /**
     * Valid only after configure() has accepted exactly one path.
     */
    @NotNull
    public File getRepositoryDir() {
        final String path = getOptionValue(repositoryPathOption);
        return new File(path != null ? path : getPositionalArgs().get(0));
    }

    @NotNull
    public File getFile() {
        return getRepositoryDir();
    }

    /**
     * Where the translated commits come from, as the user named it.
     */
    @NotNull
    public String getSourceLocation() {
        return getRepositoryDir().getAbsolutePath();
    }

    public boolean isRebuildRequested() {
        return hasOption(installModeOption);
    }

    @Nullable
    public File getSharedDaemonDir() {
        final String dir = getOptionValue(sharedDaemonOption);
        return dir == null ? null : new File(dir);
    }

    @Nullable
    public String getLayout() {
        return getOptionValue(layoutOption);
    }

    public boolean isConfirmed() {
        return hasOption(confirmOption);
    }
}
