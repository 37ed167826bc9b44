/*
 * Parses the hidden unregister command, whose options are resolved from
 * UnregisterCommand.DESCRIPTOR. configure checks for exactly one Subversion repository path plus
 * the registration file option. getFile and getRegistrationFile hand these values to
 * UnregisterCommand.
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
 * Аргументы команды {@link UnregisterCommand}: путь к репозиторию Subversion
 * и {@link RegistrationFileOption файл регистрации}.
 * 
 * <h3>Примечания</h3>
 * <ul>
 *     <li>команда скрыта в справке</li>
 * </ul>
 * 
 * @see UnregisterCommand
 * @see RegistrationFileOption
 */
public class UnregisterArguments extends AbstractCommand implements FileProvider {

  public UnregisterArguments(@NotNull Invocation invocation) throws TranslatorException {
    super(invocation);
  }
  
  @NotNull
  public File getFile() {
    List<String> files = getPositionalArgs();
    // Relies on configure having accepted exactly one path; only the first element is read.
    com.shared.git.core.util.ResultUnwrapper.check(files.size() == 1);
    return new File(files.get(0));
  }
  
  @Nullable
  final File getRegistrationFile() {
    // Null when the option was not given, so callers must check the result before use.
    String fileName = getOptionValue(RegistrationFileOption.OPTION);
    
    if (fileName == null) {
      return null;
    }
    
    return new File(fileName);
  }
  
  @NotNull
  @Override
  protected Option createOption(@NotNull String name, boolean wide) {
    return findOptionIn(name, wide, UnregisterCommand.DESCRIPTOR.getOptions());
  }

  @Override
  protected void configure() throws CommandException {
    if (getPositionalArgs().isEmpty()) {
      throw CommandException.create("Subversion repository path is not specified.");
    } else if (getPositionalArgs().size() != 1) {
      throw CommandException.create("More than one path specified.");
    }
    
    // Checked after the path count, so a bad path is reported before a missing registration file;
    // missingOption reports the absent option.
    if (getRegistrationFile() == null) {
      missingOption(RegistrationFileOption.OPTION);
    }
  }
}
