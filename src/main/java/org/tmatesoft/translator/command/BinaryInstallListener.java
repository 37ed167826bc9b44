/*
 * Callback interface told when product binaries are installed fresh or upgraded, with the versions
 * involved.
 */
package org.tmatesoft.translator.command;

import org.tmatesoft.translator.util.ProductVersion;

public interface BinaryInstallListener {

    public void binariesInstalled(ProductVersion currentVersion);
    public void binariesUpgraded(ProductVersion priorVersion, ProductVersion currentVersion);

}
