/*
 * Decodes the image at a URI into a bitmap limited to MAX_PIXELS, applying an optional rotation,
 * and writes it as a JPEG into a temp file in the application's images directory on a background
 * thread. The constructor fixes the output path up front, so doInBackground writes to it and
 * onCancelled can delete it. The JPEG quality comes from ImageCompressorQualityHelper, which is
 * given the bitmap's in-memory byte count and a kilobyte target; when the helper returns -1, a
 * fixed quality is used instead. The task returns the output file on success and null on any
 * failure.
 */
package com.zenverix.mobile.amx.tasks;

import android.graphics.Bitmap;
import android.net.Uri;

import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.util.ImageCompressorQualityHelper;
import com.zenverix.mobile.base.util.ImageUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * Task that compresses the source image to a high-resolution, high-quality destination
 * version to reduce the destination file size for storage.
 */
public class CompressImageTask extends AsyncTaskBase<File> {

    private static final String TEMP_FILENAME = "PendingAttachment";
    public static final String FILE_EXTENSION = ".jpg";
    /**
     * Pixel limit handed to ImageUtils.getResizedBitmap; 3,000,000 pixels is, for example, a 2000
     * x 1500 image.
     */
    private static final int MAX_PIXELS = 3_000_000;
    private final int _rotationAngle;

    private static final Bitmap.CompressFormat IMAGE_FORMAT = Bitmap.CompressFormat.JPEG;
    /**
     * Used only when the quality helper returns -1.
     */
    private static final int IMAGE_QUALITY = 75;

    /**
     * 3072 KB, or 3 MB, is the size target passed to the quality helper.
     */
    private static final int MAX_DESIRED_COMPRESSED_FILE_SIZE_KB = 3072;

    private final File _outputFile;
    private final Uri _inputUri;

    private final ILog _logger = LogManager.getLogger("CompressImageTask");


    public CompressImageTask(Uri inputUri) {
        // Delegates with a rotation angle of 0.
        this(inputUri, 0);
    }

    public CompressImageTask(Uri inputUri, int rotationAngle) {
        // Builds names such as "PendingAttachment_<millis>.tmp", with a ".tmp" suffix rather than
        // FILE_EXTENSION. Locale.US keeps the digits ASCII whatever the device locale is.
        String outputFilename = String.format(Locale.US,
                "%s_%d.tmp", TEMP_FILENAME, System.currentTimeMillis());
        _outputFile = new File(ZenverixApplication.getInstance().getImagesDirectory(), outputFilename);
        _inputUri = inputUri;
        _rotationAngle = rotationAngle;
    }

    @Override
    protected File doInBackground(Void... voids) {
        _logger.debug("doInBackground");
        boolean success = false;
        Bitmap sourceImage = null;

        try {
            // A null bitmap leaves success false, so the method returns null without writing
            // anything.
            sourceImage = ImageUtils.getResizedBitmap(ZenverixApplication.getInstance(), _inputUri, MAX_PIXELS, _rotationAngle);

            // A cancellation requested during decoding skips the write, and onCancelled then
            // removes the file if it exists.
            if (!isCancelled() && sourceImage != null) {
                // MAX_DESIRED_COMPRESSED_FILE_SIZE_KB is the maximum desired output file size. We determine
                // the quality required to shrink the image to MAX_DESIRED_COMPRESSED_FILE_SIZE_KB and pass
                // this value in on the compress call.
                _logger.infoFormat("Attempting compression of resized image with size %d bytes to a max of %d kilobytes",
                        sourceImage.getByteCount(),
                        MAX_DESIRED_COMPRESSED_FILE_SIZE_KB);

                try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(_outputFile))) {
                    ImageCompressorQualityHelper imageCompressorQualityHelper = new ImageCompressorQualityHelper();
                    // getByteCount is the uncompressed in-memory size. For example, 3,000,000
                    // ARGB_8888 pixels at 4 bytes each give 12,000,000 bytes, which is weighed
                    // against the 3072 KB target.
                    int qualityValueBasedOnImage = imageCompressorQualityHelper.determineBestQualitySize(sourceImage.getByteCount(), MAX_DESIRED_COMPRESSED_FILE_SIZE_KB);
                    int qualityValue;

                    if (qualityValueBasedOnImage != -1) {
                        _logger.infoFormat("Compressing image with calculated quality %d", qualityValueBasedOnImage);
                        qualityValue = qualityValueBasedOnImage;
                    } else {
                        _logger.infoFormat("Calculated quality size was -1, Compressing image with default quality %d", IMAGE_QUALITY);
                        qualityValue = IMAGE_QUALITY;
                    }

                    // compress reports failure by returning false, which is kept as the result.
                    // After recycle frees the pixel memory, the bitmap cannot be used again.
                    success = sourceImage.compress(IMAGE_FORMAT, qualityValue, outputStream);
                    sourceImage.recycle();
                } catch (Exception ex) {
                    // A failure while closing the stream also counts as a failed compression
                    success = false;
                    _logger.error(String.format("doInBackground Caught exception when compressing or recycling source image %s, with inputUri: %s.", sourceImage, _inputUri), ex);
                }
            }
        } catch (Exception ex) {
            // Catches failures outside the stream block, such as errors while decoding or
            // resizing.
            _logger.error(String.format("doInBackground Caught exception compressing image with inputUri: %s", _inputUri), ex);
        }

        if (success) {
            _logger.infoFormat("Compressed image to: %s bytes", _outputFile.length());
        } else {
            _logger.warn("Failed to compressed image to output file");
        }

        // Callers tell success from failure only by whether the result is null.
        return success ? _outputFile : null;
    }

    @Override
    protected void onCancelled(File file) {
        _logger.infoFormat("onCancelled: compression task was cancelled. Deleting file(%s) if it exists.", _outputFile.toString());
        if (_outputFile.exists()) {
            boolean deleted = _outputFile.delete();
            if (!deleted)
                _outputFile.deleteOnExit();
        }
    }
}
