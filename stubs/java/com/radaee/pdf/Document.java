/*
 * Plain stand-in of Radaee's com.radaee.pdf.Document (PDF renderer SDK) for this build: it opens
 * the stream and checks that it holds a PDF, and counts its pages by their "/Type /Page"
 * dictionaries (objects in compressed object streams are not seen); nothing is rendered.
 * OpenStream answers Radaee's codes: 0 opened, -3 not a PDF (damaged or invalid format), -10 the
 * file could not be read.
 */
package com.radaee.pdf;

import com.radaee.util.PDFFileStream;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Document {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private int pageCount;
    private boolean opened;

    public int OpenStream(PDFFileStream stream, String password) {
        RandomAccessFile file = (stream != null) ? stream.getFile() : null;
        if (file == null) {
            return -10;
        }
        try {
            byte[] bytes = new byte[(int) file.length()];
            file.seek(0);
            file.readFully(bytes);
            String text = new String(bytes, StandardCharsets.ISO_8859_1);
            if (!text.startsWith("%PDF-")) {
                return -3;
            }
            int count = 0;
            Matcher matcher = PAGE.matcher(text);
            while (matcher.find()) {
                count++;
            }
            pageCount = count;
            opened = true;
            return 0;
        } catch (IOException e) {
            return -10;
        }
    }

    /**
     * The number of pages found, 0 when nothing is open.
     */
    public int GetPageCount() {
        return opened ? pageCount : 0;
    }

    /**
     * Closes the document; nothing is open afterwards.
     */
    public void Close() {
        opened = false;
        pageCount = 0;
    }
}
