/*
 * Builds an in-memory zip whose single entry climbs out of the target folder through "../". It
 * then checks that unzipping into a temporary folder reports failure and writes nothing into the
 * sibling folder.
 */
package app.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Backup import rests on this: no entry lands outside the target (the round trip: BackupCenterTest). */
public class ZipUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void entryOutsideTheTargetIsRefused() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("../restored2/evil"));
            out.write("x".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        File dest = tmp.newFolder("restored");
        // The entry would resolve to a sibling of restored, so unzip must return false and the
        // file must not appear there.
        assertFalse(ZipUtils.unzip(new ByteArrayInputStream(bytes.toByteArray()), dest, null));
        assertFalse(new File(tmp.getRoot(), "restored2/evil").exists());
    }
}
