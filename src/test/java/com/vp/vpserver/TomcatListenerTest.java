/*
 * Tests how a TomcatListener handles update zips named VPServerUpdate_*.zip in the Tomcat folder.
 * Each test writes zips there, fires a lifecycle event on a fresh listener, and checks the folder
 * listing and the unpacked files. The listing and files must match what each test expects. Every
 * test depends on clean() first emptying the folder, except bin.
 */
package com.vp.vpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.core.StandardServer;
import org.junit.Before;
import org.junit.Test;

public class TomcatListenerTest {
    /** The Tomcat folder the listener looks in: ".." of Surefire's working folder. */
    private static final File TOMCAT = new File("..");

    @Before
    public void clean() {
        // Removes zips and webapps left by an earlier test, so folder listings start as just
        // [bin].
        for(File file : TOMCAT.listFiles()) {
            if(!file.getName().equals("bin")) {
                delete(file);
            }
        }
    }

    @Test
    public void beforeStartAppliesNewestUpdateAndRemovesZips() throws Exception {
        // Each update carries VPServerUpdater's class bytes as ROOT/WEB-INF/updater.dat, because
        // updateWithoutUpdaterIsSkipped shows that a zip without that entry is left unapplied.
        byte[] updater = zip("com/vp/vpserver/VPServerUpdater.class", VPServerUpdater.class.getResourceAsStream("VPServerUpdater.class").readAllBytes());
        Files.write(new File(TOMCAT, "VPServerUpdate_1.0.1.zip").toPath(),
                zip("ROOT/index.html", "1.0.1".getBytes(), "ROOT/old.html", "old".getBytes(), "ROOT/WEB-INF/updater.dat", updater));
        Files.write(new File(TOMCAT, "VPServerUpdate_1.0.2.zip").toPath(),
                zip("ROOT/index.html", "1.0.2".getBytes(), "ROOT/WEB-INF/updater.dat", updater));
        // AFTER_START_EVENT must leave both zips in place.
        fire(Lifecycle.AFTER_START_EVENT);
        assertEquals("[VPServerUpdate_1.0.1.zip, VPServerUpdate_1.0.2.zip, bin]", names());
        fire(Lifecycle.BEFORE_START_EVENT);
        assertEquals("1.0.2", new String(Files.readAllBytes(new File(TOMCAT, "webapps/ROOT/index.html").toPath())));
        // old.html came only from 1.0.1, so its absence shows 1.0.2's contents replaced 1.0.1's
        // rather than merging with them.
        assertFalse(new File(TOMCAT, "webapps/ROOT/old.html").exists());
        assertEquals("[bin, webapps]", names());
        // webapps/../outside.html normalizes to the Tomcat folder itself, outside webapps, so
        // VPServerUpdater throws before its delete loop and the zip stays.
        Files.write(new File(TOMCAT, "VPServerUpdate_1.0.3.zip").toPath(), zip("../outside.html", new byte[0], "ROOT/WEB-INF/updater.dat", updater));
        fire(Lifecycle.BEFORE_START_EVENT);
        assertEquals("[VPServerUpdate_1.0.3.zip, bin, webapps]", names());
    }

    @Test
    public void updateWithoutUpdaterIsSkipped() throws Exception {
        Files.write(new File(TOMCAT, "VPServerUpdate_1.0.3.zip").toPath(), zip("ROOT/index.html", "1.0.3".getBytes()));
        fire(Lifecycle.BEFORE_START_EVENT);
        assertEquals("[VPServerUpdate_1.0.3.zip, bin]", names());
    }

    private static void fire(String type) {
        new TomcatListener().lifecycleEvent(new LifecycleEvent(new StandardServer(), type, null));
    }

    private static String names() {
        String[] names = TOMCAT.list();
        Arrays.sort(names);
        return Arrays.toString(names);
    }

    /**
     * Takes alternating name and byte-array arguments, for example ("a", x, "b", y) gives two
     * entries; an odd count fails with ArrayIndexOutOfBoundsException.
     */
    private static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zipOutputStream = new ZipOutputStream(bytes);
        for(int i = 0; i < entries.length; i += 2) {
            zipOutputStream.putNextEntry(new ZipEntry((String) entries[i]));
            zipOutputStream.write((byte[]) entries[i + 1]);
        }
        zipOutputStream.close();
        return bytes.toByteArray();
    }

    private static void delete(File file) {
        // listFiles returns null for plain files, which ends the recursion, and children go first
        // because a directory must be empty to delete.
        File[] files = file.listFiles();
        if(files != null) {
            for(File child : files) {
                delete(child);
            }
        }
        file.delete();
    }
}
