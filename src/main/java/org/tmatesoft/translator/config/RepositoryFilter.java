/*
 * Predicate on repository locations that ConfigLoader hands to the configuration builder.
 */
package org.tmatesoft.translator.config;

import org.jetbrains.annotations.NotNull;

interface RepositoryFilter {

    boolean accepts(@NotNull LocationOptions options);
}
