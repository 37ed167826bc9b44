/*
 * Runs the hidden unregister command. It resolves the repository for the current platform and
 * obtains an UnregisterTask from it. It then configures the task with the process arguments, the
 * registration file and an UnregistrationReporter, and executes it. Any Throwable from the task
 * leads to rollbackAndFail, which reports the error, runs all registered undo actions and rethrows
 * the original failure wrapped in a TranslatorException.
 */
package org.tmatesoft.translator.command;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.ReflectiveCommandDescriptor;
import org.tmatesoft.translator.sync2.AbstractRepository;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Команда {@link UnregisterTask снятия регистрации}
 * репозитория.
 * 
 * @see UnregisterArguments
 */
public class UnregisterCommand extends ProcessCommand {

  static final CommandSpec DESCRIPTOR = new CommandSpecBuilder()
      .setName("unregister")
      .addOption(RegistrationFileOption.OPTION)
      .setVisible(false)
      .build();

  @NotNull
  public static ReflectiveCommandDescriptor runCallback() {
    return ReflectiveCommandDescriptor.create(DESCRIPTOR, UnregisterArguments.class, UnregisterCommand.class);
  }

  public UnregisterCommand(@NotNull TranslatorContext context, @NotNull UnregisterArguments arguments) {
    super(context, arguments);
  }
  
  @Override
  protected void doExecute() throws TranslatorException {
    AbstractRepository runner = RepositoryLocator.find(((UnregisterArguments) getArguments()).getFile()).forPlatform(getPlatform());
    
    File unregistrationFile = ((UnregisterArguments) getArguments()).getRegistrationFile();
    
    // Repeats the check made in UnregisterArguments.configure and stops before any reporter or
    // task is created.
    if (unregistrationFile == null) {
      ((UnregisterArguments) getArguments()).missingOption(RegistrationFileOption.OPTION);
      return;
    }
    
    UnregistrationReporter reporter = new UnregistrationReporter(getConsole());
    reporter.onStart();

    UnregisterTask unregister;
    try {
      unregister = runner.createMerger();
      
      unregister.setProcess(((UnregisterArguments) getArguments()).getArguments());
      unregister.setRegistrationFile(unregistrationFile);
      unregister.setRegistration(reporter);
      
      unregister.execute();
    } catch (Throwable th) {
      // Catches Throwable, not just exceptions, so errors also go through the undo step before
      // being rethrown.
      rollbackAndFail(th, reporter);
    }
  }

  private void rollbackAndFail(Throwable th, UnregistrationReporter reporter) throws TranslatorException {
    reporter.onError();
    try {
      // A failure while undoing is only logged, so the caller still receives the original failure
      // rather than the undo error.
      getUndoer().runAll();
    } catch (Throwable e) {
      AppLogger.getLogger().info(e, "An exception occurred while undoing of '%s' command.", ((UnregisterArguments) getArguments()).getName());
    }
    throw TranslatorException.wrap(th);
  }

  @Override
  public boolean isNotFinal() {
    // Always true, unlike UninstallCommand, which returns false when help or --purge is given.
    return true;
  }
}
