package com.bridge.core.lib.model;

import com.bridge.core.lib.translation.EditorContext;
import com.shared.lib.core.errors.MalformedDataException;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/**
 * Layout option rules: the "svnPath:refs/gitPath" form of a binding, and which bindings of a
 * layout intersect (an install refuses those).
 */
public class LayoutRulesTest {

    @Test
    public void bindingNeedsRefAndMatchingStars() throws Exception {
        RootInfo branches = RootInfo.parse("branches/*:refs/heads/*");
        branches.validate();
        assertEquals("branches/feature:refs/heads/feature", branches.forPath("branches/feature").toString());
        assertNull(branches.forPath("branches/a/b"));
        assertInvalid("branches/*:refs/heads/master");
        assertInvalid("trunk:heads/master");
        assertInvalid("a/*/*:refs/heads/*");
        try {
            RootInfo.parse("trunk");
            fail("a binding without ':' parsed");
        } catch (MalformedDataException expected) {
        }
    }

    @Test
    public void standardLayoutHasNoIntersectionsButSecondBranchPatternHas() throws Exception {
        RootInfo trunk = RootInfo.parse("trunk:refs/heads/master");
        RootInfo branches = RootInfo.parse("branches/*:refs/heads/*");
        RootInfo tags = RootInfo.parse("tags/*:refs/tags/*");
        RootInfo shelves = RootInfo.parse("shelves/*:refs/shelves/*");
        assertTrue(new EditorContext(trunk, branches, tags, Arrays.asList(shelves)).getEntries().isEmpty());

        RootInfo releases = RootInfo.parse("releases/*:refs/heads/*");
        List<RootInfo[]> pairs = new EditorContext(trunk, branches, tags, Arrays.asList(releases)).getEntries();
        assertEquals(1, pairs.size());
        assertArrayEquals(new RootInfo[]{branches, releases}, pairs.get(0));
        RootInfo nested = RootInfo.parse("branches/release-*:refs/releases/*");
        assertEquals(1, new EditorContext(trunk, branches, null, Arrays.asList(nested)).getEntries().size());
    }

    private static void assertInvalid(String option) throws MalformedDataException {
        try {
            RootInfo.parse(option).validate();
            fail(option + " passed");
        } catch (MalformedDataException expected) {
        }
    }
}
