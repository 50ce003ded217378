/*
 * Loads images through a ContentResolver into Bitmaps whose pixel count is kept near a limit,
 * optionally rotated. getResizedBitmap first reads only the image's dimensions, derives a sample
 * size from them, decodes again at that size and then rotates the result. getThumbnailForFile
 * reads the EXIF orientation with getImageRotationAngle and passes it on as the rotation, while
 * getThumbnailForUri does no rotation. Both thumbnail helpers take their Context from
 * ZenverixApplication.getInstance().
 */
package com.zenverix.mobile.base.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.URLUtil;

import androidx.exifinterface.media.ExifInterface;

import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils
{
    private static final ILog _logger = LogManager.getLogger("ImageUtils");

    /**
     * Pixel budget for thumbnails, 65,536 pixels, shared by both thumbnail helpers.
     */
    public static final int THUMBNAIL_MAX_PIXELS = 256 * 256;

    // This takes a URI and constructs a Bitmap from it, scaled down to an approximation of the desired maximum
    // number of pixels, while preserving the original aspect ratio. maxPixels is best served by being a power of 2.
    // Optionally, specify a rotation angle, and the returned bitmap will have been rotated by that angle.
    public static Bitmap getResizedBitmap(final Context context, final Uri uri, final int maxPixels)
    {
        return getResizedBitmap(context, uri, maxPixels, 0);
    }

    /**
     * Returns null if the resolver opens no stream or descriptor, or if decoding yields nothing.
     */
    public static Bitmap getResizedBitmap(final Context context, final Uri uri, final int maxPixels, final int rotationAngle)
    {
        ContentResolver resolver = context.getContentResolver();
        Bitmap unrotated = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag set, the first decode only fills outWidth and outHeight and allocates no
        // pixels, so the sample size can be chosen before any real memory is spent.
        options.inJustDecodeBounds = true;

        _logger.debugFormat("Attempting to resize bitmap with maxPixels: %d, rotationAngle: %d", maxPixels, rotationAngle);

        try
        {
            // Only content: Uris are read as a stream. Other schemes, including the file Uris
            // built by getThumbnailForFile, go through a read-only file descriptor.
            if(URLUtil.isContentUrl(uri.toString()))
            {
                InputStream stream = resolver.openInputStream(uri);
                if(null != stream)
                {
                    try
                    {
                        BitmapFactory.decodeStream(stream, null, options);

                        // Sample size is the square root of the ratio of real pixels to the
                        // budget, rounded up and at least 1. For example, a 4000x3000 image with a
                        // budget of 65,536 gives sqrt(183.1) = 13.53, rounded up to 14. A 200x200
                        // image gives sqrt(0.61), which rounds up to 1, so it is decoded at full
                        // size.
                        options.inSampleSize = Math.max(1, (int)Math.ceil(Math.sqrt((double)(options.outHeight * options.outWidth) / maxPixels)));
                        options.inJustDecodeBounds = false;

                        _logger.debugFormat("ContentUrl: using inSampleSize: %d", options.inSampleSize);

                        // The bounds pass has consumed the stream, so it is closed and reopened
                        // before the real decode. The finally block then closes the second stream.
                        stream.close();
                        stream = resolver.openInputStream(uri);

                        unrotated = BitmapFactory.decodeStream(stream, null, options);
                    }
                    finally
                    {
                        stream.close();
                    }
                }
            } else {
                ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r");
                if(null != descriptor)
                {
                    try
                    {
                        BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor(), null, options);

                        options.inSampleSize = Math.max(1, (int)Math.ceil(Math.sqrt((double)(options.outHeight * options.outWidth) / maxPixels)));
                        options.inJustDecodeBounds = false;

                        _logger.debugFormat("Not ContentUrl: using inSampleSize: %d", options.inSampleSize);

                        unrotated = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor(), null, options);
                    }
                    finally
                    {
                        descriptor.close();
                    }
                }
            }

            // Rotation is applied only when something was decoded and the angle is non-zero.
            // Otherwise the decoded bitmap, or null, is returned as is.
            if(null != unrotated && 0 != rotationAngle)
            {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationAngle);

                // Builds a new bitmap through the matrix with filtering on. For 90 and 270 degrees
                // this swaps width and height.
                return Bitmap.createBitmap(unrotated, 0, 0, unrotated.getWidth(), unrotated.getHeight(), matrix, true);
            }
            else
            {
                return unrotated;
            }
        }
        catch(IOException e)
        {
            // If the failure came after decoding finished, for example on close, the decoded but
            // unrotated bitmap is returned. Otherwise the result is null.
            _logger.error("getResizedBitmap", e);

            return unrotated;
        }
    }

    // Returns a rotated thumbnail image.
    public static Bitmap getThumbnailForFile(final File bitmapFile)
    {
        if(!bitmapFile.exists())
        {
            return null;
        }

        // A missing file yields null without touching the resolver. The EXIF angle is read from
        // the file before it is decoded.
        return getResizedBitmap(ZenverixApplication.getInstance(), Uri.fromFile(bitmapFile), THUMBNAIL_MAX_PIXELS, getImageRotationAngle(bitmapFile));
    }

    public static Bitmap getThumbnailForUri(final Uri sourceUri)
    {
        Context context = ZenverixApplication.getInstance();
        return getResizedBitmap(context, sourceUri, THUMBNAIL_MAX_PIXELS);
    }

    /**
     * Gets the metadata tag that declares the required rotation angle to display this image.
     * @param imageFile The image file to retrieve the rotation angle for.
     * @return The rotation angle, 0 if no rotation is needed.
     */
    public static int getImageRotationAngle(File imageFile)
    {
        int orientation;

        try
        {
            ExifInterface exif = new ExifInterface(imageFile);

            // Falls back to ORIENTATION_NORMAL when the tag is absent, which ends up as 0.
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        catch (IOException e)
        {
            _logger.error("Could not read metadata for file " + imageFile.getAbsolutePath(), e);
            return 0;
        }

        // Only the three plain rotations map to angles. Mirrored or transposed orientations, and
        // any other value, return 0.
        switch (orientation)
        {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;

            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;

            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
        }

        return 0;
    }

}
