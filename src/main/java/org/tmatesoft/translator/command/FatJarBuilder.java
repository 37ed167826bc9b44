/*
 * Merges the entries of several jars into one output jar with a freshly created manifest, and can
 * then load a fixed list of classes from the result as a check. addJar may be called any number of
 * times. The output stream opens lazily on the first kept entry, and entryNames persists across
 * calls, so the first copy of each entry name wins. finish closes the stream, resets that state
 * and returns a description of the file; verify is meant to follow it.
 */
package org.tmatesoft.translator.command;

import com.sun.jna.Native;
import com.sun.jna.Structure;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.SubGit;
import org.tmatesoft.translator.SubGitDaemon;
import org.tmatesoft.translator.SubGitHook;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.TranslatorException;

public class FatJarBuilder {

    /**
     * Classes whose names verify loads, with initialization, from the fat jar.
     */
    private static final List testClasses = Arrays.asList(new Class[] {
            SubGit.class,
            SubGitDaemon.class,
            SubGitHook.class,
            Structure.class,
            Native.class,
            SVNRepository.class,
            com.a.a.a.b.eol.WorkingTreeScanner.class,
            Repository.class
    });


    private static final String META_INF_PREFIX = "META-INF/";
    /**
     * META-INF entries are dropped except those under this prefix, which is the program name
     * followed by "_licenses/".
     */
    private static final String LICENSES_PREFIX = META_INF_PREFIX + ProductVersion.getInstance().getProgramName() + "_licenses/";

    private File fatJarFile;

    private JarOutputStream jarOutput;
    /**
     * Names already written across all addJar calls; created lazily by shouldSkipEntry and reset
     * by finish.
     */
    private Set entryNames;

    public FatJarBuilder(File fatJarFile) {
        this.fatJarFile = fatJarFile;
    }

    public void addJar(@NotNull File jar) throws TranslatorException {
        AppLogger.getLogger().info("Adding '%s' into fat jar", jar);

        // A missing jar is logged and skipped rather than treated as an error.
        if (!jar.isFile()) {
            AppLogger.getLogger().info("Jar file '%s' does not exist", jar);
            return;
        }

        JarFile jarFile = null;
        byte[] buffer = new byte[1024 * 16];

        try {
            jarFile = new JarFile(jar);
            for (final Enumeration entries = jarFile.entries(); entries.hasMoreElements();) {
                final JarEntry entry = (JarEntry) entries.nextElement();
                if (!entry.isDirectory() && !shouldSkipEntry(entry)) {
                    final JarEntry newEntry = new JarEntry(entry.getName());
                    // A STORED entry needs its size, compressed size and CRC set before
                    // putNextEntry; they are copied from the source entry, and the compressed size
                    // equals the size because the data is not compressed.
                    newEntry.setMethod(ZipEntry.STORED);
                    newEntry.setSize(entry.getSize());
                    newEntry.setCrc(entry.getCrc());
                    newEntry.setCompressedSize(entry.getSize());

                    // The first call creates the output file with the manifest; if no entry is
                    // kept from any jar, the file is never opened here.
                    openJarOutput().putNextEntry(newEntry);

                    // Copies in 16 KiB chunks until read returns -1.
                    for (InputStream in = jarFile.getInputStream(entry);;) {
                        final int count = in.read(buffer, 0, buffer.length);
                        if (count < 0) {
                            break;
                        }
                        openJarOutput().write(buffer, 0, count);
                    }
                    openJarOutput().closeEntry();
                }
            }
        } catch (IOException ex) {
            throw TranslatorException.wrap(ex);
        } finally {
            if (jarFile != null) {
                try {
                    jarFile.close();
                } catch (IOException ex) {
                    AppLogger.getLogger().info(ex);
                }
            }
        }
    }

    public String finish() {
        // Clearing jarOutput and entryNames means a later addJar opens a new stream and starts
        // with an empty name set.
        if (jarOutput != null) {
            SVNFileUtil.closeFile(jarOutput);
            jarOutput = null;
        }
        entryNames = null;
        return FileUtils.describeFile(getFatJarFile());
    }

    public void verify(boolean runtime) {
        // verify only logs and never throws, so its outcome shows up in the log alone.
        if (fatJarFile == null) {
            AppLogger.getLogger().info("Fat jar file is not initialized yet.");
            return;
        }

        if (!fatJarFile.isFile()) {
            AppLogger.getLogger().info("Fat jar file does not exist.");
            return;
        }

        if (runtime) {
            try {
                final URL url = fatJarFile.toURI().toURL();
                final URLClassLoader classLoader = new URLClassLoader(new URL[] {url});
                for (Iterator testClasses = FatJarBuilder.testClasses.iterator(); testClasses.hasNext(); ) {
                    final Class testClass = (Class) testClasses.next();
                    // Passing true runs static initializers, so a failure inside one also fails
                    // the check.
                    Class.forName(testClass.getName(), true, classLoader);
                    AppLogger.getLogger().info("Fat jar test passed for class %s", testClass.getName());
                }
            } catch (Throwable runtimeError) {
                AppLogger.getLogger().info(runtimeError, "Fat jar test failed.");
                return;
            }
        }

        AppLogger.getLogger().info("Fat jar test passed.");
    }

    private JarOutputStream openJarOutput() throws TranslatorException {
        if (jarOutput == null) {
            final Manifest manifest = FileUtils.createManifest();
            try {
                jarOutput = new JarOutputStream(SVNFileUtil.openFileForWriting(getFatJarFile()), manifest);
            } catch (IOException ex) {
                throw TranslatorException.wrap(ex);
            } catch (SVNException ex) {
                throw TranslatorException.wrap(ex);
            }
        }
        return jarOutput;
    }

    private File getFatJarFile() {
        return fatJarFile;
    }

    /**
     * For example, META-INF/MANIFEST.MF is skipped, an entry under LICENSES_PREFIX is kept, and a
     * second a/B.class arriving from a later jar is skipped as a duplicate.
     */
    private boolean shouldSkipEntry(JarEntry entry) {
        final String name = entry.getName();
        if (name.startsWith(META_INF_PREFIX) && !name.startsWith(LICENSES_PREFIX)) {
            return true;
        }
        if (entryNames == null) {
            entryNames = new HashSet();
        }
        if (!entryNames.add(entry.getName())) {
            return true;
        }
        return false;
    }

}
