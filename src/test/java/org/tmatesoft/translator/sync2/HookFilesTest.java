/*
 * Checks the life of the hooks a mirror installs into a repository's hooks folder that already
 * holds its own pre-receive script. The test installs the hooks over that script and checks the
 * generated command line. It then clears and restores the execute bit, and finally removes the
 * hooks and expects the original script back byte for byte.
 */
package org.tmatesoft.translator.sync2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.command.ClassPath;
import org.tmatesoft.translator.util.OsType;

import static org.junit.Assert.*;

/**
 * Git hooks of a mirror: installed over a hook the repository had, switched off and on, removed.
 */
public class HookFilesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void installKeepsForeignHookAndRemoveRestoresIt() throws Exception {
        File gitDir = tmp.newFolder("repo.git");
        File hooksDir = new File(gitDir, "hooks");
        // The hooks folder has to exist before the repository's own script can be written into it.
        assertTrue(hooksDir.mkdir());
        File preReceive = new File(hooksDir, "pre-receive");
        Files.write(preReceive.toPath(), "#!/bin/sh\necho own\n".getBytes(StandardCharsets.UTF_8));

        HookFiles hooks = HookFiles.create(tmp.getRoot(), gitDir, OsType.LINUX, null, null);
        // Nothing has been installed yet, so the hooks count as outdated until install runs.
        assertTrue(hooks.isOutdated());
        hooks.install(ClassPath.parse("/opt/mirror/lib/mirror.jar"), null, true, false);
        assertFalse(hooks.isOutdated());

        String script = new String(Files.readAllBytes(preReceive.toPath()), StandardCharsets.UTF_8);
        // The generated script starts the hook class through java -cp with the hook name, --debug
        // and the absolute repository path, each path quoted.
        assertTrue(script, script.contains("-cp \"/opt/mirror/lib/mirror.jar\" org.tmatesoft.translator.SubGitHook pre-receive --debug \"" + gitDir.getAbsolutePath() + "\""));
        assertTrue(new File(hooksDir, "post-receive").canExecute());
        // The pre-receive script that was there before is kept beside the new one as
        // pre-receive.backup.
        assertTrue(new File(hooksDir, "pre-receive.backup").isFile());

        // unlock clears the execute bit of the installed hooks and lock sets it again, so a hook
        // can be switched off without being deleted.
        hooks.unlock();
        assertFalse(preReceive.canExecute());
        hooks.lock();
        assertTrue(preReceive.canExecute());

        // remove reports true, puts the backed-up script back in place and deletes hooks that had
        // no earlier version, such as post-receive.
        assertTrue(hooks.remove(hooksDir));
        assertEquals("#!/bin/sh\necho own\n", new String(Files.readAllBytes(preReceive.toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(hooksDir, "post-receive").exists());
    }
}
