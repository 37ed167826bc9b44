/*
 * Collects and prints the outcome of an uninstall. While uninstall runs, recordRemoved and
 * recordAlreadyRemoved gather Git directories into two sets. reportRemovedHooks later prints each
 * non-empty set as a headed, indented list, while the Subversion methods print the repository root
 * instead. The purge flag of the arguments switches every message between hooks and files with
 * configuration options.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.daemon2.DaemonHome;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.sync2.GitRepositoryLayout;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Выводит в консоль ход {@link UninstallCommand удаления}: из каких
 * репозиториев Git и Subversion удалены хуки (или, с ключом purge,
 * файлы и параметры конфигурации), а также снятие регистрации
 * в общем демоне.
 * 
 * @see ConsoleReporter
 */
public class UninstallReporter implements LicenseListener {

  private final ConsoleReporter console;
  private final UninstallArguments arguments;
  private final BaseTranslator repository;

  /**
   * LinkedHashSet keeps the Git directories in the order they were recorded and lists a directory
   * recorded twice only once.
   */
  private final Set<File> alreadyRemovedHooks;
  private final Set<File> removedHooks;

  public UninstallReporter(@NotNull ConsoleReporter console, @NotNull UninstallArguments arguments) throws TranslatorException {
    this.console = console;
    this.arguments = arguments;
    // Resolves the repository from the path again, independently of UninstallCommand, so its root
    // directory is available to the Subversion messages.
    this.repository = RepositoryLocator.find(arguments.getFile());

    alreadyRemovedHooks = new LinkedHashSet<File>();
    removedHooks = new LinkedHashSet<File>();
  }

  public ConsoleReporter getConsole() {
    return console;
  }

  public UninstallArguments getArguments() {
    return arguments;
  }

  public BaseTranslator getRepository() {
    return repository;
  }

  /**
   * Prints only the version; the report body comes from the record and report calls that follow.
   */
  public void beginReport() {
    console.printVersion();
  }

  public void recordRemoved(GitRepositoryLayout layout) {
    // Only the layout's Git directory is stored, so the lists printed later show directories.
    removedHooks.add(layout.getGitDir());
  }

  public void recordAlreadyRemoved(GitRepositoryLayout layout) {
    alreadyRemovedHooks.add(layout.getGitDir());
  }

  @Override
  public void reportUnregistered(DaemonHome daemonHome) {
    console.printNewLine();
    console.println2("Repository unregistered from shared daemon at '%s'", daemonHome.getDirectory());
  }

  public void endReport() {

  }

  public void warnMissingConfiguration() {
    console.println2("WARNING: Skipping Git repositories; configuration file is missing.");
    console.printNewLine();
  }

  public void reportRemovedHooks() {
    final String productName = ProductVersion.getInstance().getReadableName();

    console.printNewLine();

    if (!removedHooks.isEmpty()) {
      // Chooses the singular for a set of one, e.g. one removed directory gives "Git repository:"
      // and three give "Git repositories:".
      final String repositoriesOrRepository = removedHooks.size() == 1 ? "repository" : "repositories";
      if (arguments.isPurge()) {
        console.println2("%s files and configuration options have been removed from Git %s:", productName, repositoriesOrRepository);
      } else {
        console.println2("%s hooks have been removed from Git %s:", productName, repositoriesOrRepository);
      }
      for (File hook : removedHooks) {
        console.printIndented(String.valueOf(hook));
      }
      console.printNewLine();
    }

    // Independent of the first block, so either list, both lists or neither may be printed. Only
    // the leading blank line appears when both sets are empty.
    if (!alreadyRemovedHooks.isEmpty()) {
      final String repositoriesOrRepository = alreadyRemovedHooks.size() == 1 ? "repository" : "repositories";
      if (arguments.isPurge()) {
        console.println2("%s files and configuration options have been already removed from Git %s:", productName, repositoriesOrRepository);
      } else {
        console.println2("%s hooks have been already removed from Git %s:", productName, repositoriesOrRepository);
      }
      for (File hook : alreadyRemovedHooks) {
        console.printIndented(String.valueOf(hook));
      }
      console.printNewLine();
    }
  }

  public void reportRemovedFromSubversion() {
    final String productName = ProductVersion.getInstance().getReadableName();
    if (arguments.isPurge()) {
      console.println2("%s files and configuration options have been removed from Subversion repository:", productName);
    } else {
      console.println2("%s hooks have been removed from Subversion repository:", productName);
    }
    // Unlike the Git lists, the Subversion messages always name the single root directory of the
    // located repository.
    console.printIndented(String.valueOf(repository.getRootDirectory()));
    console.printNewLine();
  }

  public void reportAlreadyRemovedFromSubversion() {
    final String productName = ProductVersion.getInstance().getReadableName();
    if (arguments.isPurge()) {
      console.println2("%s files and configuration options have been already removed from Subversion repository:", productName);
    } else {
      console.println2("%s hooks have been already removed from Subversion repository:", productName);
    }
    console.printIndented(String.valueOf(repository.getRootDirectory()));
    console.printNewLine();
  }

  /**
   * Closing line, printed by UninstallCommand after repository.uninstall returns.
   */
  public void reportSyncEnded() {
    console.println2("Subversion and Git are no longer kept in sync.");
  }
}
