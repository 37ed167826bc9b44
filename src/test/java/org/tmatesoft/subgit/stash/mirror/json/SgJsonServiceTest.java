/*
 * Checks how the JSON service guards passwords on three paths: settings written for a page under a
 * session name, JSON posted back and read under a session name, and the encrypted Gson used for
 * stored settings. Each test builds a value, serializes it, checks that the plaintext password is
 * absent from the output, then reads it back and compares the result.
 */
package org.tmatesoft.subgit.stash.mirror.json;

import com.bridge.core.lib.model.RepoLocation;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.tmatesoft.subgit.stash.mirror.SgCredentials;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskSchedulerSnapshot;
import org.tmatesoft.subgit.stash.mirror.settings.SgSetting;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SgJsonServiceTest {

    /**
     * JUnit creates a new test object for each test method, so each test gets its own service
     * instance built with a null first argument.
     */
    private final SgJsonService jsonService = new SgJsonService(null, new SgJsonAdapterFactoryService());

    /**
     * The mirror page gets the settings with the password replaced by a session key; posted back
     * as a task's data, the key gives the password again and computed options are dropped.
     */
    @Test
    public void pageSeesKeysInsteadOfSecretsAndPostsThemBack() {
        Map<SgSetting, Object> values = new HashMap<SgSetting, Object>();
        values.put(SgMirrorOption.SVN_URL, RepoLocation.parse("svn://localhost/repo"));
        values.put(SgMirrorOption.STAGE, SgMirrorStage.INITIAL);
        values.put(SgMirrorOption.CREDENTIALS, SgCredentials.builder().setType(SgCredentials.Type.SIMPLE)
                .setUserName("alice").setPassword("s3cret".toCharArray()).build());
        // The snapshot holds the three values under the REPOSITORY scope; its two null arguments
        // are passed through as given.
        SgSettingsSnapshot state = new SgSettingsSnapshot(SgMirrorOption.REPOSITORY, null, null, values);

        StringWriter page = new StringWriter();
        // The session name "session" decides which storage issues the key that replaces the
        // password in the written page.
        jsonService.write(state, "session", page);
        String json = page.toString();
        assertFalse(json, json.contains("s3cret"));
        // The SVN URL is written under the "url" key as its plain string form, which the read
        // below turns back into the same text.
        assertTrue(json, json.contains("\"url\":\"svn://localhost/repo\""));

        // The page JSON is wrapped as the "data" member of a task snapshot, as a post carries it,
        // and read under the same session name so the key written above can be exchanged.
        SgTaskSchedulerSnapshot posted = (SgTaskSchedulerSnapshot) jsonService.read(
                new StringReader("{\"data\":" + json + "}"), "session", SgTaskSchedulerSnapshot.class);
        SgSettingsSnapshot user = (SgSettingsSnapshot) posted.getData();
        assertEquals("svn://localhost/repo", String.valueOf(user.get(SgMirrorOption.SVN_URL)));
        assertArrayEquals("s3cret".toCharArray(), user.get(SgMirrorOption.CREDENTIALS).getPassword());
        assertNull(user.get(SgMirrorOption.STAGE));
    }

    /**
     * A key from another session gives no secret: it is neither exchanged nor taken as typed.
     */
    @Test
    public void keyOfAnotherSessionGivesNoSecret() {
        // The key is issued by the storage of session "one", while the read below runs under
        // session "two".
        String key = jsonService.getStorage("one").exchangeForKey("s3cret".toCharArray());
        SgCredentials credentials = (SgCredentials) jsonService.read(
                new StringReader("{\"password\":\"" + key + "\"}"), "two", SgCredentials.class);
        // A null password shows both things at once: the key found no secret in session "two", and
        // its characters were not kept as a literal password.
        assertNull(credentials.getPassword());
    }

    /**
     * Stored settings hold secrets encrypted, and read them back.
     */
    @Test
    public void storedSecretsAreEncrypted() throws Exception {
        File keyFile = new File(Files.createTempDirectory("sgjson").toFile(), "settings.key");
        // The property is set before the first encrypted write so the key file lands in the fresh
        // temporary directory; it stays set for the rest of the JVM.
        System.setProperty("svnmirror.keyFile", keyFile.getPath());
        SgCredentials credentials = SgCredentials.builder().setUserName("alice").setPassword("s3cret".toCharArray()).build();

        String stored = jsonService.getEncryptedGson().toJson(credentials);
        assertFalse(stored, stored.contains("s3cret"));
        // The directory was new, so the file can only have been created by the toJson call above.
        assertTrue(keyFile.isFile());
        SgCredentials read = jsonService.getEncryptedGson().fromJson(stored, SgCredentials.class);
        assertArrayEquals("s3cret".toCharArray(), read.getPassword());
    }
}
