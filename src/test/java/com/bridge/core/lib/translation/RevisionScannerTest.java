package com.bridge.core.lib.translation;

import com.bridge.core.lib.model.RepoLocation;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * In an SVN repository shared by two projects, the revisions of the other project before the
 * first change of ours count as fetched.
 */
public class RevisionScannerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void stopsBeforeTheFirstRevisionOfTheProject() throws Exception {
        File repo = tmp.newFolder("repo");
        run("svnadmin", "create", repo.getPath());
        final String root = RepoLocation.fromFile(repo).toString();
        run("svn", "mkdir", "-m", "a", root + "/a", root + "/a/trunk");
        run("svn", "mkdir", "-m", "b", root + "/b");
        run("svn", "mkdir", "-m", "b2", root + "/b/x");
        run("svn", "mkdir", "-m", "a2", root + "/a/trunk/dir");

        final List<String> found = new ArrayList<String>();
        PathMatcher matcher = new PathMatcher() {
            @Override
            public boolean matches(@NotNull String path) {
                return path.startsWith("/a/");
            }
        };
        SvnAccess access = new SvnAccess(null);
        try {
            long result = RevisionScanner.scan(access, RepoLocation.parse(root + "/a"), 1, 2, 4, matcher, 1, 4, null,
                    new RevisionScanner.Listener() {
                        @Override
                        public void onChange(@NotNull String path, long revision, @Nullable String copyPath, long copyRevision) {
                            found.add(path + "@" + revision);
                        }
                    });
            assertEquals(3, result);
            assertEquals("[/a/trunk/dir@4]", found.toString());
        } finally {
            access.dispose();
        }
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        assertEquals(new String(output), 0, process.waitFor());
    }
}
