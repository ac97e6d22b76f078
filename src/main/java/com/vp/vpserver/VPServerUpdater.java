package com.vp.vpserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class VPServerUpdater {
    /**
     * This method unpacks an update into the webapps folder and removes the update zips, so none is applied again.
     *
     * @param location the Tomcat folder
     * @param update the update zip to apply
     * @throws IOException if the update cannot be read or unpacked
     */
    public static void update(String location, String update) throws IOException {
        ZipFile zipFile = new ZipFile(update);
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while(entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            File file = new File(location, "webapps/" + entry.getName());
            // An entry such as "../outside.html" normalizes to a path outside webapps. Throwing
            // here also skips the zip removal below, so that update stays in the Tomcat folder.
            // Entries unpacked before it remain.
            if(!file.toPath().normalize().startsWith(new File(location, "webapps").toPath().normalize())) {
                throw new IOException("Entry outside webapps: " + entry.getName());
            }
            if(entry.isDirectory()) {
                file.mkdirs();
            } else {
                // Zips may hold file entries without matching directory entries, so the parent
                // folders are created here.
                file.getParentFile().mkdirs();
                InputStream inputStream = zipFile.getInputStream(entry);
                FileOutputStream outputStream = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int i;
                while((i = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, i);
                }
                inputStream.close();
                outputStream.close();
            }
        }
        zipFile.close();
        // This removes every matching zip in the folder, not only the one just applied.
        for(File file : new File(location).listFiles()) {
            String name = file.getName();
            if(name.startsWith("VPServerUpdate_") && name.endsWith(".zip")) {
                file.delete();
            }
        }
        System.out.println("VPServer update applied: " + new File(update).getName());
    }
}
