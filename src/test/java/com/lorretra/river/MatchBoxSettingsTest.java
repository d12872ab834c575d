package com.lorretra.river;

import com.lorretra.river.sessions.files.FilesSettings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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

    private void write(String path, String text) throws IOException {
        File file = new File(home.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void theFileIsFoundUnderTheHomePathAndOneDirectlyUnderItWins() throws IOException {
        write("config/lorretra.properties", "source=nested\n");
        assertEquals("nested", settings(home.getRoot().getPath()).getProperty("source"));
        write("lorretra.properties", "source=direct\n");
        assertEquals("direct", settings(home.getRoot().getPath()).getProperty("source"));
    }

    @Test
    public void aMissingHomePathOrFileFails() {
        assertThrows(IllegalStateException.class, () -> settings(null));
        assertThrows(IllegalStateException.class, () -> settings(new File(home.getRoot(), "absent").getPath()));
        assertThrows(IllegalStateException.class, () -> settings(home.getRoot().getPath()));
    }

    @Test
    public void nextKeyPartsAreTheDistinctSortedSegmentsAfterThePrefix() throws IOException {
        write("lorretra.properties", "a.b.y=1\na.b.x.1=2\na.b.x.2=3\na.b=4\nc.d.z=5\n");
        assertEquals(asList("x", "y"), settings(home.getRoot().getPath()).getNextKeyParts("a.b"));
    }
}
