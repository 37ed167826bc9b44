/*
 * Declares the callbacks that a repository configure run reports its events to. The events are
 * start, finish or abort of configuration, detection of the Git hosting service, of a default
 * shared option value and of locations, a rollback, and backups of the user-visible configuration
 * and of the authors mapping. NO_OP implements every callback with an empty body, for callers that
 * need a listener but want no output.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.sync2.Backup;
import org.tmatesoft.translator.sync2.HookHost;

/**
 * Получает события конфигурирования репозитория.
 */
public interface ConfigureListener {

/**
 * Пустая реализация, игнорирующая все события.
 */
  ConfigureListener NO_OP = new ConfigureListener() {

    public void startConfigure() {
    }

    public void gitRepositoryServiceDetected(HookHost hostConfig) {
    }

    public void defaultSharedOptionValueDetected(boolean enabled, String value, String option, String option2, String option3) {
    }

    public void startLocationsDetection() {
    }

    public void finishLocationsDetection(List lookedUp) {
    }

    public void finishConfigure(File configurationPath) {
    }

    public void abortConfigure(File configFile) {
    }

    public void rollback() {
    }

    @Override
    public void userVisibleConfigBackup(Backup backup) {
    }

    @Override
    public void authorsMappingBackup(Backup backup) {
    }
  };

  void startConfigure();

  void gitRepositoryServiceDetected(HookHost hostConfig);

  void defaultSharedOptionValueDetected(boolean resolve, String option, String absolute, String relative, String option2);

  void startLocationsDetection();

  /**
   * Takes a raw List, so implementations get no element type from this signature and must cast
   * what they read.
   */
  void finishLocationsDetection(List lookedUp);

  void finishConfigure(File configPath);

  void abortConfigure(File configPath);

  void rollback();
  
  void userVisibleConfigBackup(Backup backup);

  void authorsMappingBackup(Backup backup);

}
