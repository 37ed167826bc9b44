/*
 * Parses the command line of the shutdown command. Options are resolved against
 * ShutdownCommand.DEFINITION, and configure insists on exactly one repository path. getFile and
 * isForce then expose the parsed values to ShutdownCommand.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.Invocation;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Через эти аргументы вызывается {@link ShutdownCommand команда завершения}
 * для репозитория.
 *
 * <h2>Примеры использования ключей:</h2>
 * <ul>
 *     <li><code>--force</code>&nbsp;&mdash;&nbsp;завершать фоновый процесс
 *     принудительно, если он не остановился вовремя</li>
 * </ul>
 *
 * @see ShutdownCommand
 */
public class ShutdownArguments extends AbstractCommand implements FileProvider {

  /**
   * Package-visible so that ShutdownCommand.DEFINITION registers this same instance, which
   * hasOption later looks up.
   */
  static final Option FORCE_OPTION = Option.create("force", null, false);

  public ShutdownArguments(@NotNull Invocation invocation) throws TranslatorException {
    super(invocation);
  }

  @NotNull
  @Override
  protected Option createOption(@NotNull String name, boolean wide) {
    return findOptionIn(name, wide, ShutdownCommand.DEFINITION.getOptions());
  }

  @Override
  protected void configure() throws CommandException {
    // An empty list and a list of two or more paths get different messages; either way parsing
    // stops with a CommandException.
    if (getPositionalArgs().isEmpty()) {
      throw CommandException.create("Subversion repository path is not specified.");
    } else if (getPositionalArgs().size() != 1) {
      throw CommandException.create("More than one path specified.");
    }
  }

  public File getFile() {
    List<String> files = getPositionalArgs();
    // Repeats the one-path rule that configure enforces, since only the first element is read.
    com.shared.git.core.util.ResultUnwrapper.check(files.size() == 1);
    return new File(files.get(0));
  }

  public boolean isForce() {
    return hasOption(FORCE_OPTION);
  }
}
