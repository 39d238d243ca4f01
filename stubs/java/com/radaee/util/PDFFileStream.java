/*
 * Plain stand-in of Radaee's com.radaee.util.PDFFileStream for this build: a PDF file opened for
 * reading, which Document.OpenStream reads.
 */
package com.radaee.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PDFFileStream {

    private RandomAccessFile file;

    /**
     * False when the file cannot be opened for reading.
     */
    public boolean open(String path) {
        try {
            file = new RandomAccessFile(new File(path), "r");
            return true;
        } catch (FileNotFoundException e) {
            file = null;
            return false;
        }
    }

    /**
     * The open file, or null when open failed or was not called. Used by Document.
     */
    public RandomAccessFile getFile() {
        return file;
    }

    /**
     * Releases the open file.
     */
    public void close() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                // nothing more to release
            }
            file = null;
        }
    }
}
