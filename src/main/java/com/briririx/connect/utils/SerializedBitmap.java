/*
 * Makes a Bitmap storable with Java serialization, e.g. through DiskStore, by writing it as PNG
 * bytes into the object stream and decoding them back on read.
 */
package com.briririx.connect.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializedBitmap implements Serializable {
    private static final long serialVersionUID = 1L;

    private Bitmap mBitmap;

    public SerializedBitmap(Bitmap pBitmap) {
        mBitmap = pBitmap;
    }

    /**
     * Decodes the image straight from the object stream. If nothing was written, decodeStream
     * yields null.
     */
    private void readObject(ObjectInputStream pInObject) throws IOException, ClassNotFoundException {
        mBitmap = BitmapFactory.decodeStream(pInObject);
    }

    /**
     * PNG is lossless, so the quality argument 0 has no effect. No default fields are written, so
     * the stream holds only the image bytes, or nothing when the bitmap is null.
     */
    private void writeObject(ObjectOutputStream pOutObject) throws IOException {
        if (mBitmap != null) {
            ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
            mBitmap.compress(Bitmap.CompressFormat.PNG, 0, bitmapStream);
            byte[] bitmapPicture = bitmapStream.toByteArray();
            pOutObject.write(bitmapPicture, 0, bitmapPicture.length);
        }
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
