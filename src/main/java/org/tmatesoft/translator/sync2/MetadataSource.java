/*
 * Two constants naming where metadata is taken from; the enum itself has no logic.
 */
package org.tmatesoft.translator.sync2;

public enum MetadataSource {

  LATEST_REVISION,
  METADATA_OF_PARENTS
}
