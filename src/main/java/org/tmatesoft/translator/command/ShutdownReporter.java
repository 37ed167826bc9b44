/*
 * Prints the messages of a background process shutdown, with the process described by a
 * configurable name. formatName capitalises that name at the start of a sentence. stopFirst
 * decides whether onStart prints the version and whether a failed kill ends with an extra blank
 * line, while forceKill only changes the timeout message. reportNotRunning, reportError and
 * reportKillFailed leave out the pid unless it is positive.
 */
package org.tmatesoft.translator.command;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Выводит информацию об остановке фонового процесса в консоль:
 * <ol>
 *     <li>начало остановки отображается {@link #onStart()}</li>
 *     <li>отправка запроса процессу {@link #reportShutdownRequest}</li>
 *     <li>процесс корректно {@link #reportExitRequested}
 *     или принудительно {@link #reportKilled} остановлен</li>
 * </ol>
 *
 * @see ShutdownCommand
 * @see org.tmatesoft.translator.sync2.AbstractRepository#shutdown
 */
public class ShutdownReporter implements RevisionListener {

  private final ConsoleReporter console;
  private boolean stopFirst;
  private boolean forceKill;

  private String name;

  public ShutdownReporter(@NotNull ConsoleReporter console, boolean forceKill, boolean stopFirst) {
    this(console, forceKill, stopFirst, "background translation process");
  }

  public ShutdownReporter(@NotNull ConsoleReporter console, boolean forceKill, boolean stopFirst, @NotNull String name) {
    this.console = console;
    this.stopFirst = stopFirst;
    this.forceKill = forceKill;

    setName(name);
  }

  public void setName(@NotNull String name) {
    this.name = name;
  }

  private Object formatName(boolean uppercaseFirst) {
    // Uppercases only the first character and leaves the rest as is, e.g. "background translation
    // process" becomes "Background translation process". An empty name is returned unchanged,
    // which avoids calling charAt(0) on it.
    return uppercaseFirst && name.length() > 0 ? Character.toUpperCase(name.charAt(0)) + name.substring(1) : name;
  }

  public void onStart() {
    if (stopFirst) {
      console.printVersion();
    }
    console.printNewLine();
    console.println2("About to shut down %s.", formatName(false));
  }

  public void onStop() {
  }

  public void reportNotRunning(int pid) {
    if (pid > 0) {
      console.println2("%s (pid %s) is not running.", formatName(true), pid);
    } else {
      console.println2("%s is not running.", formatName(true), pid);
    }
  }

  public void reportShutdownRequest(int pid) {
    console.println2("Shutdown request sent to %s (pid %s).", formatName(false), pid);
  }

  public void reportBusy(int pid, long sleepMillis) {
    // Integer division truncates: 1500 ms reports "1 second", 2500 ms reports "2 seconds" and 999
    // ms reports "0 seconds", since only a value of exactly 1 drops the plural s.
    int sleepSeconds = (int) (sleepMillis / 1000);
    console.println2("%s (pid %s) is busy, will retry in %s second%s.", formatName(true), pid, sleepSeconds, sleepSeconds != 1 ? "s" : "");
  }

  public void reportError(int pid, TranslatorException error) {
    // The sentence is built in two calls: printf writes the start and println2 adds the pid part
    // or the period. The error text follows, then the same not-killed report as reportKillFailed.
    console.printf("Error shutting down %s", formatName(false));
    if (pid > 0) {
      console.println2(" (pid %s).", pid);
    } else {
      console.println2(".");
    }
    console.println2(error.getMessage());
    reportKillFailed(pid);
  }

  public void reportTimeout(int pid) {
    console.println2("Timeout exceeded shutting down %s (pid %s).", formatName(false), pid);
    // Only with forceKill set does the message announce a forced shutdown; this reporter itself
    // does not stop anything.
    if (forceKill) {
      console.println2("  Will force shutdown.");
    }
  }

  public void reportKilled(int pid) {
    console.println2("%s (pid %s) has been KILLED.", formatName(true), pid);
    console.printNewLine();
    console.println2("SHUTDOWN SUCCESSFUL");
  }

  public void reportKillFailed(int pid) {
    if (pid > 0) {
      console.println2("%s (pid %s) has NOT been killed.", formatName(true), pid);
    } else {
      console.println2("%s has NOT been killed.", formatName(true));
    }

    if (pid > 0) {
      console.println2("Use OS command or Task Manager to kill %s (pid %s) if necessary.", formatName(false), pid);
    } else {
      console.println2("Use OS command or Task Manager to kill %s if necessary.", formatName(false));
    }
    console.printNewLine();
    console.println2("SHUTDOWN FAILED");

    if (!stopFirst) {
      console.printNewLine();
    }
  }

  public void reportExitRequested(int pid) {
    console.println2("%s (pid %s) has received shutdown request and will exit NOW.", formatName(true), pid);
    console.printNewLine();
    console.println2("SHUTDOWN SUCCESSFUL");
  }
}
