/*
 * Checks how FilesSettings finds lorretra.properties from path.home, how it fails with
 * IllegalStateException when there is no home path or no file, and how getNextKeyParts lists the
 * segments one level below a key prefix. Each test writes its files into a fresh temporary folder
 * used as the home path.
 */
package com.lorretra.river;

import com.lorretra.river.sessions.files.FilesSettings;

import java.io.File;
import java.io.IOException;

import org.elasticsearch.common.settings.ImmutableSettings;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class MatchBoxSettingsTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private static FilesSettings settings(String homePath) {
        ImmutableSettings.Builder builder = ImmutableSettings.settingsBuilder();
        if (homePath != null) {
            builder.put("path.home", homePath);
        }
        return new FilesSettings(builder.build());
    }

    @Test
    public void theFileIsFoundUnderTheHomePathAndOneDirectlyUnderItWins() throws IOException {
        // With only config/lorretra.properties present, that file is read. Once a file lies
        // directly under home, it is read instead.
        TestNode.write(home.getRoot(), "config/lorretra.properties", "source=nested\n");
        assertEquals("nested", settings(home.getRoot().getPath()).getProperty("source"));
        TestNode.write(home.getRoot(), "lorretra.properties", "source=direct\n");
        assertEquals("direct", settings(home.getRoot().getPath()).getProperty("source"));
    }

    @Test
    public void aMissingHomePathOrFileFails() {
        assertThrows(IllegalStateException.class, () -> settings(null));
        assertThrows(IllegalStateException.class, () -> settings(new File(home.getRoot(), "absent").getPath()));
        // The home folder exists but holds no settings file.
        assertThrows(IllegalStateException.class, () -> settings(home.getRoot().getPath()));
    }

    @Test
    public void nextKeyPartsAreTheDistinctSortedSegmentsAfterThePrefix() throws IOException {
        // After "a.b." the keys give y, x and x. The key a.b has nothing after the prefix, and
        // c.d.z does not match. The result is therefore x, y: sorted, with duplicates removed.
        TestNode.write(home.getRoot(), "lorretra.properties", "a.b.y=1\na.b.x.1=2\na.b.x.2=3\na.b=4\nc.d.z=5\n");
        assertEquals(asList("x", "y"), settings(home.getRoot().getPath()).getNextKeyParts("a.b"));
    }
}
