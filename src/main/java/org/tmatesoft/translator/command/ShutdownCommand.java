package org.tmatesoft.translator.command;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.ReflectiveCommandDescriptor;
import org.tmatesoft.translator.process.Tool;
import org.tmatesoft.translator.sync2.AbstractRepository;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.sync2.CancellationCheck;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Останавливает фоновый процесс трансляции репозитория.
 *
 * @see ShutdownArguments
 */
public class ShutdownCommand extends ProcessCommand {

  /**
   * Time given to shutdown for the process to stop: 30000 ms = 30 seconds. After that a timeout
   * is reported, and the process is forced only with --force.
   */
  private static final long TIMEOUT_MILLIS = 30000;

  /**
   * ShutdownArguments resolves options only against this list. An option not added here is not
   * recognized.
   */
  public static final CommandSpec DEFINITION = new CommandSpecBuilder()
      .setName("shutdown")
      .addOption(ShutdownArguments.FORCE_OPTION)
      .build();

/**
 * Создаёт и конфигурирует обработчик для вызова этой команды через
 * командную строку. Разбор аргументов выполняет {@link ShutdownArguments}.
 *
 * @return      Новый обработчик.
 */
  @NotNull
  public static Tool runCallback() {
    return ReflectiveCommandDescriptor.create(DEFINITION, ShutdownArguments.class, ShutdownCommand.class);
  }

  public ShutdownCommand(@NotNull TranslatorContext context, @NotNull ShutdownArguments arguments) {
    super(context, arguments);
  }

  @Override
  protected void doExecute() throws TranslatorException {
    AbstractRepository runner = RepositoryLocator.find(((ShutdownArguments) getArguments()).getFile()).forPlatform(getPlatform());

    // forceKill comes from --force. stopFirst is true, so the reporter prints the version banner
    // at start and no extra blank line after a failure.
    ShutdownReporter reporter = new ShutdownReporter(getConsole(), ((ShutdownArguments) getArguments()).isForce(), true);
    runner.shutdown(((ShutdownArguments) getArguments()).isForce(), TIMEOUT_MILLIS, reporter, (CancellationCheck) getEnvironment());
  }
}
