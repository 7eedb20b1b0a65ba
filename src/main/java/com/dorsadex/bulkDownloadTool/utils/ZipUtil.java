/*
 * Unpacks a zip archive held in memory into a map from each file entry's name, with its last
 * extension cut off, to that entry's bytes. One ZipInputStream walks the entries in order, and
 * each file entry's bytes are copied through a buffer until that entry ends.
 */
package com.dorsadex.bulkDownloadTool.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

    public static Map<String, byte[]> extractFilesFromZip(byte[] zipData) throws IOException {
        Map<String, byte[]> extractedFiles = new HashMap<>();
        InputStream byteArrayInputStream = new ByteArrayInputStream(zipData);
        try (ZipInputStream zipInputStream = new ZipInputStream(byteArrayInputStream)) {
            ZipEntry entry;
            // getNextEntry positions the stream at the next entry's data, so the reads below
            // return only that entry's bytes.
            while ((entry = zipInputStream.getNextEntry()) != null) {
                String fileNameWithExtension = entry.getName();

                // If entry is a directory, we ignore it
                if (!entry.isDirectory()) {
                    // Remove extension from file name
                    String fileNameWithoutExtension;
                    if (fileNameWithExtension.contains(".")) {
                        // Only the last extension is cut and the path is kept, so "docs/a.tar.gz"
                        // becomes "docs/a.tar".
                        fileNameWithoutExtension = fileNameWithExtension.substring(0, fileNameWithExtension.lastIndexOf('.'));
                    } else {
                        fileNameWithoutExtension = fileNameWithExtension;
                    }

                    try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[1024];
                        int len;
                        // read returns -1 at the end of the current entry, which ends this loop
                        // for one file only.
                        while ((len = zipInputStream.read(buffer)) > 0) {
                            baos.write(buffer, 0, len);
                        }
                        // Names that match once their extension is cut share a key, so for "a.txt"
                        // then "a.csv" the later entry's bytes replace the earlier under "a".
                        extractedFiles.put(fileNameWithoutExtension, baos.toByteArray());
                    }
                }

                zipInputStream.closeEntry();
            }
        }
        return extractedFiles;
    }
}
