/*
 * Estimates, from a bitmap's in-memory byte count, the highest JPEG quality whose file would fit a
 * size limit. It walks two parallel tables from the best quality down and stops at the first
 * estimate that fits.
 */
package com.zenverix.mobile.base.util;

/**
 * Picks a JPEG quality for a bitmap so that the compressed file stays within a wanted size.
 * The compressed size is estimated from the pixel count with rough bits-per-pixel figures for
 * photos at each quality; the real size depends on the picture.
 */
public class ImageCompressorQualityHelper
{
    private static final int BYTES_PER_PIXEL = 4; // ARGB_8888, as getByteCount counts it

    // Quality levels from best to worst, with the estimated JPEG bits per pixel of each.
    private static final int[] QUALITIES = {100, 95, 90, 85, 80, 75, 70, 60, 50, 40, 30, 20, 10};
    /**
     * Kept in step with QUALITIES: the same index gives a quality and its estimate, so both arrays
     * must keep the same length and order.
     */
    private static final double[] BITS_PER_PIXEL = {10.0, 5.0, 3.5, 2.8, 2.4, 2.0, 1.8, 1.5, 1.2, 1.0, 0.8, 0.6, 0.4};

    public ImageCompressorQualityHelper()
    {
    }

    /**
     * @param byteCount the in-memory size of the bitmap, as Bitmap.getByteCount gives it
     * @param maxDesiredKilobytes the largest wanted file size in kilobytes
     * @return the highest quality whose estimated size fits, or -1 when the sizes are not positive
     *         or not even the lowest quality fits
     */
    public int determineBestQualitySize(int byteCount, int maxDesiredKilobytes)
    {
        if (byteCount <= 0 || maxDesiredKilobytes <= 0)
        {
            return -1;
        }

        // Dividing by four treats every bitmap as four bytes per pixel, so a bitmap stored with
        // fewer bytes per pixel counts as fewer pixels.
        double pixels = (double) byteCount / BYTES_PER_PIXEL;
        double maxDesiredBytes = maxDesiredKilobytes * 1024.0;

        for (int i = 0; i < QUALITIES.length; i++)
        {
            // Example: 4,000,000 bytes is 1,000,000 pixels, and 500 KB is 512,000 bytes. Quality
            // 100 needs 1,250,000 bytes and 95 needs 625,000, so neither fits, while 90 needs
            // 437,500 and is returned.
            if (pixels * BITS_PER_PIXEL[i] / 8 <= maxDesiredBytes)
            {
                return QUALITIES[i];
            }
        }
        return -1;
    }
}
