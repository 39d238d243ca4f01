/*
 * Realm cache entry for a user's thumbnail, keyed by user id. set compresses the bitmap to JPEG
 * bytes and stamps the current date; getBitmap decodes those bytes back.
 */
package se.jalbemex.wehunt.realm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.io.ByteArrayOutputStream;
import java.util.Date;

public class UserPictureThumbnailCacheRO extends RealmObject
{
	@PrimaryKey
	@Required
	public String userId;
	public Date date;
	public byte[] bitmapBytes;

	public Bitmap getBitmap()
	{
		try
		{
			// Returns null instead of throwing when the bytes are missing or cannot be decoded.
			return BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public Date getDate()
	{
		return date;
	}

	public String getUserId()
	{
		return userId;
	}

	public void set(String userId, Bitmap bitmap)
	{
		this.userId = userId;

		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// On failure bitmapBytes keeps its old value, but the date below is still updated.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			this.bitmapBytes = out.toByteArray();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		this.date = new Date();
	}
}
