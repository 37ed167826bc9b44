/*
 * Callback contract for consuming repository paths: accept takes paths one at a time and finish
 * closes the sequence.
 */
package org.tmatesoft.translator.sync2;

import org.jetbrains.annotations.NotNull;

interface PathHandler {

    void accept(@NotNull String path);

    void finish();
}
