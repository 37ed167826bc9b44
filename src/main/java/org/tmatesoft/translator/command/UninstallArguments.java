/*
 * Parses the command line of the uninstall command. Options come from UninstallCommand.DESCRIPTOR,
 * and configure requires exactly one Subversion repository path. getFile, isPurge and getName give
 * UninstallCommand and UninstallReporter the parsed values.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.Invocation;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Параметры, передаваемые в {@link UninstallCommand} при вызове
 * из командной строки — репозиторий, из которого производится удаление
 * и {@link #PURGE_OPTION ключ} полного удаления.
 *
 * @see UninstallCommand
 */
public class UninstallArguments extends AbstractCommand implements FileProvider {

  /**
   * Package-visible so that UninstallCommand.DESCRIPTOR registers this same instance, which
   * isPurge checks.
   */
  static final Option PURGE_OPTION = Option.create("purge", null, false, true);

  public UninstallArguments(@NotNull Invocation invocation) throws TranslatorException {
    super(invocation);
  }

  @NotNull
  @Override
  protected Option createOption(@NotNull String name, boolean wide) {
    return findOptionIn(name, wide, UninstallCommand.DESCRIPTOR.getOptions());
  }

  @Override
  protected void configure() throws CommandException {
    if (getPositionalArgs().isEmpty()) {
      throw CommandException.create("Subversion repository path is not specified.");
    }

    // Reached only with a non-empty list, so any size other than 1 here means two or more paths.
    if (getPositionalArgs().size() != 1) {
      throw CommandException.create("Too many paths specified.");
    }
  }

  @Override
  @Nullable
  public String getName() {
    // Reports the descriptor's name, "uninstall", rather than a value parsed from the invocation.
    return UninstallCommand.DESCRIPTOR.getName();
  }

  @NotNull
  public File getFile() {
    List<String> files = getPositionalArgs();
    com.shared.git.core.util.ResultUnwrapper.check(files.size() == 1);
    return new File(files.get(0));
  }

  public boolean isPurge() {
    return hasOption(PURGE_OPTION);
  }
}
