/*
 * Round-trips GitSettings through a real config file in a temporary folder. Values go in through
 * typed setters, are saved, and are read back by a fresh GitSettings.create on the same file and
 * root. The root argument is what relative file values are stored against and resolved from. Other
 * tests check GitConfigWriter's daemon defaults, and check that document() comments a known key
 * exactly once, even on a second pass after reloading.
 */
package org.tmatesoft.translator.config;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class GitSettingsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void valuesSurviveSaveAndReload() throws Exception {
        File root = tmp.newFolder("repo");
        File configFile = new File(root, "subgit/config");
        GitSettings settings = GitSettings.create(configFile, root);
        // Stored relative to root: the string read back is "subgit/logs", and getFile resolves it
        // against root again.
        settings.setFile(CommandSpec.LOG_DIRECTORY, new File(root, "subgit/logs"));
        settings.setDate(CommandSpec.SYNC_DATE, new Date(1234L));
        // The sequence a, b, a ends as ["b", "a"]: adding "a" again drops its earlier entry and
        // appends it, so each value appears once.
        settings.replaceString(CommandSpec.REFERENCES, "a");
        settings.replaceString(CommandSpec.REFERENCES, "b");
        settings.replaceString(CommandSpec.REFERENCES, "a");
        settings.addValue(ConfigStore.REMOTES, "origin");
        settings.save();

        GitSettings reloaded = GitSettings.create(configFile, root);
        assertEquals("subgit/logs", reloaded.getString(CommandSpec.LOG_DIRECTORY));
        assertEquals(new File(root, "subgit/logs"), reloaded.getFile(CommandSpec.LOG_DIRECTORY));
        assertEquals(new Date(1234L), reloaded.getDate(CommandSpec.SYNC_DATE));
        assertEquals(Arrays.asList("b", "a"), reloaded.getList(CommandSpec.REFERENCES));
        assertTrue(reloaded.getScopedValues(ConfigStore.REMOTES).contains("origin"));
        // A date key scoped to a remote name that was never set reads back as null rather than
        // throwing.
        assertNull(reloaded.getDate(CommandSpec.START_DATE.forName("origin")));
    }

    @Test
    public void daemonSettingsFallBackToDefaults() throws Exception {
        File root = tmp.newFolder("daemon");
        GitSettings settings = GitSettings.create(root, root);
        GitConfigWriter writer = new GitConfigWriter(settings);
        // With nothing configured, the writer reports no options and a timeout of -1.
        assertEquals(false, writer.hasOptions());
        assertEquals(-1, writer.getTimeout());

        writer.setDefaultJvmOptions();
        assertTrue(writer.hasOptions());
        assertTrue(writer.getOptions().contains("-Djava.awt.headless=true"));
        // When the file argument is the directory itself, the settings file becomes its "config"
        // child.
        assertEquals(new File(root, "config"), settings.getFile());
    }

    @Test
    public void documentCommentsEachKnownKeyOnce() throws Exception {
        File root = tmp.newFolder("documented");
        File configFile = new File(root, "config");
        GitSettings settings = GitSettings.create(configFile, root);
        CommandSpec url = CommandSpec.create(ConfigStore.LOCAL, "url");
        settings.setString(url, "svn://host/repo");
        // The "custom" key has no documentation text; the line-count check below shows it gets no
        // comment.
        settings.setString(CommandSpec.create(ConfigStore.LOCAL, "custom"), "1");
        settings.document();
        settings.save();

        GitSettings reloaded = GitSettings.create(configFile, root);
        // A second document pass on reloaded settings must not add another copy of the URL
        // comment.
        reloaded.document();
        reloaded.save();

        String text = new String(java.nio.file.Files.readAllBytes(configFile.toPath()), "UTF-8");
        // Splitting with limit -1 keeps trailing pieces, so the piece count minus one is the
        // number of occurrences: exactly one.
        assertEquals(1, text.split("# URL of the Subversion project.", -1).length - 1);
        // Two pieces means the file holds a single "\n\t# ", so only the URL key got a comment
        // line.
        assertEquals(2, text.split("\n\t# ", -1).length);
        // The added comments do not disturb reading the value back.
        assertEquals("svn://host/repo", GitSettings.create(configFile, root).getString(url));
    }
}
