package com.a.a.a.b.props;

import com.tools.vcs.bridge.core.RepositoryContext;
import com.tools.vcs.bridge.model.BridgeConfig;
import com.tools.vcs.bridge.model.ContextMode;
import com.tools.vcs.bridge.model.PatternList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;

import static org.junit.Assert.assertEquals;

/**
 * A new file gets the properties that the auto-props of the SVN configuration give its name; ignored
 * property names are left out.
 */
public class AutoPropertyProviderTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void newFileGetsTheAutoPropsOfItsName() throws Exception {
        File configDir = temp.newFolder("svn-config");
        Files.write(new File(configDir, "config").toPath(), ("[miscellany]\nenable-auto-props = yes\n"
                + "[auto-props]\n*.txt = svn:eol-style=native;svn:mime-type=text/plain\n*.sh = svn:executable\n").getBytes(StandardCharsets.UTF_8));
        AutoPropertyProvider provider = AutoPropertyProvider.createForFile(configDir, new PatternList("svn:mime-*"));
        RepositoryContext context = RepositoryContext.create(temp.getRoot(), ContextMode.DEFAULT, new BridgeConfig());

        Map<?, ?> properties = provider.getProperties(context, "readme.txt", new SVNProperties());
        assertEquals(1, properties.size());
        assertEquals(SVNPropertyValue.create("native"), properties.get("svn:eol-style"));
        assertEquals(0, provider.getProperties(context, "image.png", new SVNProperties()).size());
    }
}
