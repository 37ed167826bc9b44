/*
 * Checks two things about line-ending handling against real repositories created in a temporary
 * folder. The first test commits files, builds a scanner from that state, rewrites .gitattributes
 * and expects only the file whose rules changed to be listed. The second feeds attribute text for
 * the root and a docs directory, plus an info/attributes file, and checks which text and eol
 * values each path resolves to.
 */
package com.a.a.a.b.eol;

import com.tools.vcs.bridge.core.match.attributes.AttributeValue;
import com.tools.vcs.bridge.core.paths.PathDecoder;
import com.tools.vcs.bridge.model.BridgeConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * A .gitattributes change that gives a file other line endings makes the scanner report that file only;
 * which rule wins follows Git's precedence.
 */
public class WorkingTreeScannerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void reportsTheFileWhoseLineEndingsTheNewRulesChange() throws Exception {
        File workTree = temp.newFolder("repo");
        Git git = Git.init().setDirectory(workTree).call();
        write(new File(workTree, ".gitattributes"), "*.md text\n");
        write(new File(workTree, "a.txt"), "one\ntwo\n");
        write(new File(workTree, "b.txt"), "one\ntwo\n");
        write(new File(workTree, "docs/c.md"), "three\n");
        git.add().addFilepattern(".").call();
        git.commit().setMessage("files").call();

        // The scanner is made before .gitattributes changes, so the new a.txt rule is the only
        // difference from the committed state.
        WorkingTreeScanner scanner = WorkingTreeScanner.createWithIndex(git.getRepository(), PathDecoder.DEFAULT, new BridgeConfig());
        write(new File(workTree, ".gitattributes"), "*.md text\na.txt text eol=crlf\n");

        Collection<?> modified = scanner.listModified();
        // b.txt has the same content but no new rule, and the *.md rule is unchanged, so a.txt
        // alone is expected.
        assertEquals(Collections.singletonList(new File(workTree, "a.txt")), modified);
        git.getRepository().close();
    }

    @Test
    public void laterAndDeeperRulesWinAndInfoAttributesWinOverBoth() throws Exception {
        Repository repository = Git.init().setDirectory(temp.newFolder("rules")).call().getRepository();
        // Written under the repository's .git directory, where Git keeps per-repository attributes
        // that take precedence over .gitattributes files.
        write(new File(repository.getDirectory(), "info/attributes"), "*.sh eol=lf\n");
        AttributeCollector collector = new AttributeCollector(repository);
        // Two root rules set eol for *.txt, and the later crlf one is expected to win, while text
        // stays set from the first rule.
        collector.visit("", "*.txt text eol=lf\n*.txt eol=crlf\n*.sh eol=crlf\n".getBytes(StandardCharsets.UTF_8));
        // -text unsets text, and !eol makes eol unspecified for .txt files under docs at any
        // depth.
        collector.visit("docs", "*.txt !eol -text\n".getBytes(StandardCharsets.UTF_8));
        AttributeResolver resolver = collector.getResolver();

        assertEquals(AttributeValue.SET, resolver.resolve("a.txt").getTextMode());
        assertEquals(AttributeValue.parse("crlf"), resolver.resolve("a.txt").getEolMode());
        // docs/sub/b.txt matches the docs rule, which is deeper than the root rules, so text is
        // unset and eol resolves to null.
        assertEquals(AttributeValue.UNSET, resolver.resolve("docs/sub/b.txt").getTextMode());
        assertNull(resolver.resolve("docs/sub/b.txt").getEolMode());
        // The root rule says crlf for *.sh but info/attributes says lf, and lf is the expected
        // result.
        assertEquals(AttributeValue.parse("lf"), resolver.resolve("docs/run.sh").getEolMode());
        repository.close();
    }

    private static void write(File file, String text) throws Exception {
        // Creates missing parent directories so that paths such as docs/c.md and info/attributes
        // can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
