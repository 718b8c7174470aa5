package app.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Backup export and import rest on these: a folder comes back whole, and no entry lands outside the target. */
public class ZipUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void folderZippedAndUnzippedComesBackWhole() throws Exception {
        File src = tmp.newFolder("backup");
        write(new File(src, "prefs"), "{\"a\":1}");
        write(new File(src, "layout/my page 1"), "[]");

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        assertTrue(ZipUtils.zip(src.getPath(), zip, true, null));

        File dest = tmp.newFolder("restored");
        assertTrue(ZipUtils.unzip(new ByteArrayInputStream(zip.toByteArray()), dest, null));
        assertArrayEquals(Files.readAllBytes(new File(src, "prefs").toPath()), Files.readAllBytes(new File(dest, "prefs").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(src, "layout/my page 1").toPath()),
                Files.readAllBytes(new File(dest, "layout/my page 1").toPath()));
    }

    @Test
    public void entryOutsideTheTargetIsRefused() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("../restored2/evil"));
            out.write("x".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        File dest = tmp.newFolder("restored");
        assertFalse(ZipUtils.unzip(new ByteArrayInputStream(bytes.toByteArray()), dest, null));
        assertFalse(new File(tmp.getRoot(), "restored2/evil").exists());
    }

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
