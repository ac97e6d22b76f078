/*
 * Runs a self-update step when Tomcat is about to start this server. It works out the install
 * directory from the location of its own jar and picks the newest `VPServerUpdate_*.zip` found
 * there. From that archive it copies `ROOT/WEB-INF/updater.dat` to a temporary jar. It then loads
 * `com.vp.vpserver.VPServerUpdater` from that jar and calls its static `update` method. Failures
 * are only printed, so startup goes on either way.
 */
package com.vp.vpserver;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;

public class TomcatListener implements LifecycleListener {
    /**
     * This method looks for an update and updates VPServer before it gets started.
     *
     * @param lifecycleEvent the lifecycle event; only the before-start event triggers the update check
     */
    @Override
    public void lifecycleEvent(LifecycleEvent lifecycleEvent) {
        if (Lifecycle.BEFORE_START_EVENT.equals(lifecycleEvent.getType())) {
            // Set on every before-start event, whether or not an update is present.
            System.setProperty("VPServerUpdatable", "true");
            // Looking for an update
            File location;
            {
                // Fallback when the class is not loaded from a jar: the parent of the working
                // directory.
                location = new File("..");
                String fileName = getClass().getClassLoader().getResource(getClass().getName().replace('.', '/') + ".class").toString();
                // For a jar the URL looks like `jar:file:/opt/vp/lib/app.jar!/com/...`, which
                // becomes `/opt/vp/lib/app.jar`, and two `getParentFile` steps give `/opt/vp`.
                if (fileName != null && fileName.startsWith("jar:file:")) {
                    fileName = fileName.substring("jar:file:".length());
                    // Only `%20` is decoded; other percent escapes stay in the path.
                    fileName = fileName.substring(0, fileName.indexOf('!')).replace("%20", " ");
                    location = new File(fileName).getParentFile().getParentFile();
                }
            }
            File[] updates = location.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    String name = file.getName();
                    return name.startsWith("VPServerUpdate_") && name.endsWith(".zip");
                }
            });
            if(updates != null && updates.length > 0) {
                // Descending string order, so `updates[0]` has the greatest name, e.g.
                // `VPServerUpdate_b.zip` before `VPServerUpdate_a.zip`.
                Arrays.sort(updates, new Comparator<File>() {
                    @Override
                    public int compare(File file, File file1) {
                        return file.getName().compareTo(file1.getName()) * -1;
                    }
                });
                System.out.println("VPServer update found: " + updates[0].getName());
                // There is an update
                try {
                    ZipFile zipFile = new ZipFile(updates[0]);
                    ZipEntry dat = zipFile.getEntry("ROOT/" + "WEB-INF/updater.dat");
                    if(dat == null) {
                        System.out.println("Update file missing updater.dat");
                    } else {
                        InputStream inputStream = zipFile.getInputStream(dat);
                        File updaterJar = File.createTempFile("vpserverupdate", ".jar");
                        FileOutputStream outputStream = new FileOutputStream(updaterJar);
                        byte[] buffer = new byte[8192];
                        int i;
                        // Copies in 8 KB chunks until `read` signals end of stream.
                        while((i = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, i);
                        }
                        inputStream.close();
                        outputStream.close();
                        zipFile.close();
                        // And now: calling updater
                        try {
                            // A fresh class loader keeps the updater classes separate from this
                            // listener's loader.
                            Class<?> updaterClass = new URLClassLoader(new URL[] {updaterJar.toURI().toURL()}).loadClass("com.vp.vpserver.VPServerUpdater");
                            // Static call, hence the null target; it receives the install
                            // directory and the update archive path.
                            updaterClass.getMethod("update", String.class, String.class).invoke(null, location.getAbsolutePath(), updates[0].getAbsolutePath());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs after the updater call even if that call failed, because its
                        // exceptions are caught above.
                        updaterJar.delete();
                    }
                } catch (ZipException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
