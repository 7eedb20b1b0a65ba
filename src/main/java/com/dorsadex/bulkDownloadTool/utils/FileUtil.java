/*
 * Writes bytes to files on disk and cleans up file names. getFileStream hands an open stream to
 * the caller, who must close it. writeByte puts a UTF-8 byte order mark in front of the data, then
 * writes, flushes and closes in one call. validateFileName swaps the characters \ / : * ? " < > |
 * for underscores.
 */
package com.dorsadex.bulkDownloadTool.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtil {

    public OutputStream getFileStream(String fileLocation) throws IOException {
        OutputStream opStream = null;
        try {
            File myFile = new File(fileLocation);
            if (!myFile.exists()) {
                myFile.createNewFile();
            }
            // FileOutputStream opens without append, so any existing file content is cut to zero
            // length.
            opStream = new FileOutputStream(myFile);

            return opStream;
        } catch (IOException e) {
            try {
                if (opStream != null) {
                    opStream.close();
                }
            } catch (Exception ex) {
                throw ex;
            }
            throw e;
        }

    }

    public static void writeByte(byte[] bytes, String fileLocation) throws IOException {
        OutputStream opStream = null;
        try {
            File myFile = new File(fileLocation);
            if (!myFile.exists()) {
                myFile.createNewFile();
            }
            opStream = new FileOutputStream(myFile);
            // UTF-8 byte order mark
            opStream.write(0xef);
            opStream.write(0xbb);
            opStream.write(0xbf);
            // The data follows the three mark bytes, so the file ends up bytes.length + 3 bytes
            // long.
            opStream.write(bytes);
            opStream.flush();
        } catch (IOException e) {
            throw e;
        } finally {
            try {
                if (opStream != null) {
                    opStream.close();
                }
            } catch (Exception e) {
                throw e;
            }
        }

    }

    public static String validateFileName(String inputName) {
        // Example: "a/b:c.pdf" becomes "a_b_c.pdf"; a null inputName throws NullPointerException.
        return inputName.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
