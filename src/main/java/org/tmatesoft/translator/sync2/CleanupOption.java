/*
 * Three constants naming cleanup choices; the enum itself carries no behaviour.
 */
package org.tmatesoft.translator.sync2;

public enum CleanupOption {

  DELETE_SVN_DIRECTORY,
  DELETE_SVN_REFS,
  DELETE_SVN_CONFIG_OPTIONS
}
