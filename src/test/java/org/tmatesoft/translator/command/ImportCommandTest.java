package org.tmatesoft.translator.command;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.SubGit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The import command translates a configured mirror once: Git refs appear and no sync hook is left behind.
 */
public class ImportCommandTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String exec(String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true);
        builder.environment().put("HOME", tmp.getRoot().getAbsolutePath());
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue("did not stop: " + Arrays.toString(command), process.waitFor(180, TimeUnit.SECONDS));
        return output;
    }

    private String subgit(String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + tmp.getRoot().getAbsolutePath(), "-cp", System.getProperty("java.class.path"), SubGit.class.getName()));
        command.addAll(Arrays.asList(args));
        return exec(command.toArray(new String[0]));
    }

    @Test
    public void importTranslatesOnceAndLeavesNoSyncHooks() throws Exception {
        String url = "file://" + new File(tmp.getRoot(), "svn").getAbsolutePath();
        exec("svnadmin", "create", "svn");
        exec("svn", "mkdir", "-m", "init", url + "/trunk", url + "/branches", url + "/tags");
        exec("svn", "cp", "-m", "branch", url + "/trunk", url + "/branches/feature");
        File mirror = new File(tmp.getRoot(), "mirror.git");
        assertTrue(subgit("configure", "--layout", "std", url, mirror.getPath()).contains("CONFIGURATION SUCCESSFUL"));

        String imported = subgit("import", mirror.getPath());
        assertTrue(imported, imported.contains("IMPORT SUCCESSFUL"));
        // the time is counted from the start of the import, not from the epoch
        assertFalse(imported, imported.matches("(?s).*Total time: \\d{4,} seconds.*"));
        String refs = exec("git", "--git-dir", mirror.getPath(), "for-each-ref", "--format=%(refname)");
        assertTrue(refs, refs.contains("refs/heads/master") && refs.contains("refs/heads/feature"));
        assertFalse(new File(mirror, "hooks/pre-receive").exists());
        assertFalse(new File(mirror, "hooks/post-receive").exists());
    }
}
