/*
 * Runs uninstall for one repository. It prints the version through UninstallReporter, resolves the
 * repository for the current platform and tries to remove the repository from a shared daemon's
 * configuration. It then hands the purge flag, the reporter and a ShutdownReporter to
 * AbstractRepository.uninstall, and finally prints that sync has ended. The daemon step is best
 * effort: any exception there is logged and uninstall proceeds. Both reporters write to the same
 * console.
 */
package org.tmatesoft.translator.command;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.daemon2.DaemonConfig;
import org.tmatesoft.translator.daemon2.DaemonHome;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.ReflectiveCommandDescriptor;
import org.tmatesoft.translator.sync2.AbstractRepository;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.sync2.CancellationCheck;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Команда удаляет хуки из репозитория Subversion и связанных
 * репозиториев Git и снимает регистрацию репозитория в общем демоне.
 * После выполнения этой команды синхронизация между Git и Subversion
 * более не происходит.
 *
 * <h2>Примеры использования</h2>
 * <ul>
 *     <li><code>uninstall</code>&nbsp;&mdash;&nbsp;удаляет хуки</li>
 *     <li><code>uninstall --purge</code>&nbsp;&mdash;&nbsp;удаляет также
 *     файлы и параметры конфигурации</li>
 * </ul>
 *
 * @see UninstallArguments
 * @see UninstallReporter
 */
public class UninstallCommand extends ProcessCommand {

  public static final CommandSpec DESCRIPTOR = new CommandSpecBuilder()
      .setName("uninstall")
      .addOption(UninstallArguments.PURGE_OPTION)
      .build();

/**
 * Создаёт и конфигурирует обработчик для вызова этой команды через
 * командную строку. Разбор аргументов выполняет {@link UninstallArguments}.
 *
 * @return      Новый обработчик.
 */
  @NotNull
  public static ReflectiveCommandDescriptor runCallback() {
    return ReflectiveCommandDescriptor.create(DESCRIPTOR, UninstallArguments.class, UninstallCommand.class);
  }

  public UninstallCommand(@NotNull TranslatorContext context, @NotNull UninstallArguments arguments) {
    super(context, arguments);
  }

  @Override
  protected void doExecute() throws TranslatorException {
    // The reporter's constructor locates the repository itself, so a bad path can fail here,
    // before anything is printed.
    UninstallReporter reporter = new UninstallReporter(getConsole(), (UninstallArguments) getArguments());
    reporter.beginReport();

    BaseTranslator translator = RepositoryLocator.find(((UninstallArguments) getArguments()).getFile());
    AbstractRepository repository = translator.forPlatform(getPlatform());

    try {
    	File rootDir = translator.getRootDirectory();
    	LaunchConfiguration config = repository.loadRepositoryInfo();
    	unregisterMatching(rootDir, config, reporter);
    } catch (Exception e) {
      AppLogger.getLogger().info(e);
    }

    // forceKill is true and stopFirst is false: the version was already printed by beginReport,
    // and a failed kill ends with an extra blank line.
    ShutdownReporter shutdown = new ShutdownReporter(getConsole(), true, false);
    repository.uninstall(((UninstallArguments) getArguments()).isPurge(), reporter, shutdown, (CancellationCheck) getEnvironment());

    reporter.reportSyncEnded();
  }
  
  protected void unregisterMatching(File rootDir, LaunchConfiguration config, LicenseListener reporter) {
    File daemonHomeDir = config.getLocation().getDaemonHomeFile();
    // Nothing happens when no daemon home is configured or its config file does not exist; the
    // message is printed only when removeRepository returns true.
    if (daemonHomeDir != null) {
      DaemonHome daemonHome = new DaemonHome(daemonHomeDir);
      
      if (daemonHome.getConfigFile().isFile()) {
        DaemonConfig daemonConfig = new DaemonConfig(daemonHome.getConfigFile());
        if (daemonConfig.removeRepository(rootDir)) {
          reporter.reportUnregistered(daemonHome);
        }
      }
    }
  }

  @Override
  public boolean isNotFinal() {
    // True unless help was requested or --purge was given.
    return !((UninstallArguments) getArguments()).hasHelp() && !((UninstallArguments) getArguments()).isPurge();
  }
}
