package com.gitsvn.engine.core.sync.editor;

/**
 * Options an editor chain was built with, as read from the remote's settings.
 */
public enum EditorFlag {
    /** Merges are read from svn:mergeinfo in its current form. */
    MODERN_MERGE_OPTIONS,
    /** The merge base is found by the translation itself. */
    AUTO_MERGE_BASE,
    /** Every chain has it: files, directories and roots are translated. */
    DEFAULT
}
