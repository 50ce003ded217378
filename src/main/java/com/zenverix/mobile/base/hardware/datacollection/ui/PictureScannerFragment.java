/*
 * Shows a live back-camera preview and decodes barcodes with ZXing from single preview frames when
 * the user taps the preview. onCreateView builds the decoder. onResume opens the camera, picks a
 * preview size, sizes the layout and wires up the tap and close handlers. onPause releases the
 * camera. A tap arms an optional autofocus pass and then a one-shot frame capture. The frame is
 * decoded as delivered and then rotated, and a failed frame re-arms the capture. Decoded text
 * leaves as a broadcast intent, and closing the scanner notifies the host activity if it
 * implements the delegate interface.
 */
package com.zenverix.mobile.base.hardware.datacollection.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zenverix.mobile.base.hardware.R;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class PictureScannerFragment extends Fragment {
    private static final ILog _logger;
    /**
     * The smallest short side, in pixels, that getOptimumPreviewResolution accepts before it falls
     * back to the largest supported size.
     */
    private static final int SCAN_MIN_SIDE = 480;
    static {
        _logger = LogManager.getLogger("PictureScannerFragment");
    }

    /**
     * Holds the open camera from a successful initCamera in onResume until onPause releases it,
     * and is null otherwise; the autofocus callback checks this before arming a capture.
     */
    private Camera _camera;

    /**
     * Created in onCreateView and reused for every frame; scanImage resets it after each decode
     * attempt.
     */
    private MultiFormatReader _multiFormatReader;
    private FrameLayout _preview;
    /**
     * These hint views are looked up in onResume: the start hint shows while idle, and the two red
     * lines show while a capture is armed.
     */
    private View _startScanHint;
    private View _redLineHint1;
    private View _redLineHint2;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_picture_scanner, container, false);
        // The hints limit decoding to the formats listed in getBarcodeScannerHints.
        _multiFormatReader = new MultiFormatReader();
        _multiFormatReader.setHints(getBarcodeScannerHints());

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        View v = getView();
        _preview = (FrameLayout) v.findViewById(R.id.camera_preview);
        _startScanHint = v.findViewById(R.id.start_scan);
        _redLineHint1 = v.findViewById(R.id.red_line_1);
        _redLineHint2 = v.findViewById(R.id.red_line_2);

        // Each resume starts in the idle state, whatever a previous session left visible.
        _startScanHint.setVisibility(View.VISIBLE);
        _redLineHint1.setVisibility(View.GONE);
        _redLineHint2.setVisibility(View.GONE);

        ImageView cameraButton = v.findViewById(R.id.close_button);
        cameraButton.setOnClickListener(view -> {
                // Removes this fragment by looking it up under its own tag, then notifies the host
                // activity if onAttach registered it as the delegate.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Fragment pictureScannerFragment = fm.findFragmentByTag(getTag());
                if (pictureScannerFragment != null)
                    fm.beginTransaction().remove(pictureScannerFragment).commit();

                IPictureScannerFragmentDelegate delegate = _delegate;
                if (delegate != null)
                    delegate.onPictureScannerClosed();
                });

        Display display = getActivity().getWindowManager().getDefaultDisplay();

        _camera = initCamera(display);
        if (_camera != null) {
            // This size is chosen from the camera's supported preview sizes, and it also sets the
            // layout's aspect ratio below so the view matches the frames.
            Camera.Size optimumSize = getOptimumPreviewResolution(_camera);

            Camera.Parameters cameraParameters = _camera.getParameters();
            cameraParameters.setPreviewSize(optimumSize.width, optimumSize.height);

            // The torch keeps the light on during the preview, but only when the device reports a
            // flash.
            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

            // If the device rejects these parameters, the camera keeps its defaults, while the
            // layout below is still sized from optimumSize.
            try {
                _camera.setParameters(cameraParameters);
            } catch (RuntimeException e) {
                _logger.error(String.format("Caught an exception (%s) setting the parameters of the scanner camera! Continuing on without setting preview size.", e.getMessage()), e);
                e.printStackTrace();
            }

            RelativeLayout cameraPreviewLayout = v.findViewById(R.id.camera_preview_layout);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cameraPreviewLayout.getLayoutParams();
            setPreviewLayoutSize(lp, display, getRatio(optimumSize));
            cameraPreviewLayout.setLayoutParams(lp);

            CameraPreview mPreview = new CameraPreview(getActivity(), _camera);
            _preview.addView(mPreview);
            // Tapping the preview frame starts a scan through previewClicked.
            _preview.setOnClickListener(view -> previewClicked());
        } else {
            // Without a back camera that opens, the fragment removes itself and tells the user
            // with a toast.
            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.beginTransaction().remove(this).commit();

            Toast.makeText(getActivity(), R.string.unable_to_initialize_camera, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stays null unless the host activity implements the delegate interface, in which case the
     * close handler just skips the notification.
     */
    private IPictureScannerFragmentDelegate _delegate;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof IPictureScannerFragmentDelegate) {
            _delegate = (IPictureScannerFragmentDelegate) getActivity();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The capture callback is cleared and the preview view removed before release, and _camera
        // is set to null so that a late onAutoFocus returns without arming a capture.
        if (_camera != null) {
            _preview.removeAllViews();
            _camera.setPreviewCallback(null);
            _camera.release();
            _camera = null;
        }
    }

    //helper methods
    private static Map<DecodeHintType, Object> getBarcodeScannerHints() {
        // Builds a POSSIBLE_FORMATS hint of 17 formats, which MultiFormatReader uses to restrict
        // the decoders it tries.
        Collection<BarcodeFormat> allFormats = EnumSet.noneOf(BarcodeFormat.class);
        allFormats.add(BarcodeFormat.AZTEC);
        allFormats.add(BarcodeFormat.CODABAR);
        allFormats.add(BarcodeFormat.CODE_39);
        allFormats.add(BarcodeFormat.CODE_93);
        allFormats.add(BarcodeFormat.CODE_128);
        allFormats.add(BarcodeFormat.DATA_MATRIX);
        allFormats.add(BarcodeFormat.EAN_8);
        allFormats.add(BarcodeFormat.EAN_13);
        allFormats.add(BarcodeFormat.ITF);
        allFormats.add(BarcodeFormat.MAXICODE);
        allFormats.add(BarcodeFormat.PDF_417);
        allFormats.add(BarcodeFormat.QR_CODE);
        allFormats.add(BarcodeFormat.RSS_14);
        allFormats.add(BarcodeFormat.RSS_EXPANDED);
        allFormats.add(BarcodeFormat.UPC_A);
        allFormats.add(BarcodeFormat.UPC_E);
        allFormats.add(BarcodeFormat.UPC_EAN_EXTENSION);

        Map<DecodeHintType, Object> newHints = new EnumMap<>(DecodeHintType.class);
        newHints.put(DecodeHintType.POSSIBLE_FORMATS, allFormats);

        return newHints;
    }

    private static Camera initCamera(Display display) {

        // Tries each back-facing camera in index order and returns the first one that opens. A
        // RuntimeException from open is logged and the next camera is tried, and null means none
        // opened.
        for (int cameraNumber = 0; cameraNumber < Camera.getNumberOfCameras(); cameraNumber++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraNumber, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    Camera camera = Camera.open(cameraNumber);
                    setCameraDisplayOrientation(camera, display, cameraNumber);
                    return camera;
                } catch (RuntimeException e) {
                    _logger.warnFormat("initCamera failed to open camera#%d %s", cameraNumber, e.getMessage());
                }
            }
        }
        return null;
    }

    private static void setCameraDisplayOrientation(Camera camera, Display display, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Maps the display rotation to degrees; an unlisted value leaves degrees at 0.
        int rotation = display.getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // Adding 360 keeps the value non-negative before the modulo. For example, a sensor
        // orientation of 90 with the display at ROTATION_90 gives (90 - 90 + 360) % 360 = 0, and
        // at ROTATION_0 it gives 90.
        int result = (info.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(result);
    }

    private static Camera.Size getOptimumPreviewResolution(Camera camera) {
        Camera.Parameters cameraParameters = camera.getParameters();
        List<Camera.Size> cameraSizes = cameraParameters.getSupportedPreviewSizes();

        // Sorting by short side, ascending, lets the loop return the smallest size whose short
        // side reaches SCAN_MIN_SIDE. For sizes 320x240, 1280x720 and 640x480 that is 640x480, and
        // if no size qualifies the last one, with the largest short side, is returned.
        Collections.sort(cameraSizes, (size1, size2) -> getSmallSide(size1)-getSmallSide(size2));

        for (Camera.Size size : cameraSizes)
        if (SCAN_MIN_SIDE <= getSmallSide(size)) {
            return size;
        }

        // fallback to largest preview size
        return cameraSizes.get(cameraSizes.size() - 1);
    }

    private static int getLargeSide(Camera.Size size) {
        return Math.max(size.width, size.height);
    }

    private static int getSmallSide(Camera.Size size) {
        return Math.min(size.width, size.height);
    }

    /**
     * Divides the long side by the short side, so the ratio is at least 1 in either orientation;
     * 1280x720 gives about 1.778.
     */
    private static double getRatio(Camera.Size size) {
        return (double) getLargeSide(size) / getSmallSide(size);
    }

    private static void setPreviewLayoutSize(RelativeLayout.LayoutParams lp, Display display, double ratio) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);
        // On a portrait or square screen the preview takes half the screen width, rounded, and the
        // height follows from the ratio: a width of 1080 with ratio 1.778 gives 540 by 960. On a
        // landscape screen the height is halved instead and the width follows.
        if (displaymetrics.widthPixels <= displaymetrics.heightPixels) {
            lp.width = (int)(displaymetrics.widthPixels / 2.0 + 0.5);
            lp.height = (int)(lp.width * ratio);
        }
        else {
            lp.height = (int)(displaymetrics.heightPixels / 2.0 + 0.5);
            lp.width = (int)(lp.height * ratio);
        }
    }

    /**
     * Switches the hints to the scanning state and arms capture of one preview frame: after an
     * autofocus pass in auto or macro focus mode, otherwise on the next frame. It is called again
     * after a frame fails to decode, so scanning repeats until a barcode is read.
     */
    private void previewClicked() {
            _startScanHint.setVisibility(View.GONE);
            _redLineHint1.setVisibility(View.VISIBLE);
            _redLineHint2.setVisibility(View.VISIBLE);

            Camera.Parameters parms = _camera.getParameters();
            String focusMode = parms.getFocusMode();
            if (Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode))
                _camera.autoFocus(_autoFocusCallback);
            else {
                _camera.setPreviewCallback(_capturePreviewCallback);
            }
        }

    /**
     * Arms the capture whether or not focusing succeeded, since the success flag is never checked.
     */
    private final Camera.AutoFocusCallback _autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (_camera == null)
                return;

            _camera.setPreviewCallback(_capturePreviewCallback);
        }
    };

    private final Camera.PreviewCallback _capturePreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Unregisters itself first, so only this one frame is decoded per arming.
            _camera.setPreviewCallback(null);

            Camera.Size previewSize = _camera.getParameters().getPreviewSize();
            // Reads only the luminance plane at the start of the frame, covering the full preview
            // width and height.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                    data, previewSize.width, previewSize.height,
                    0, 0, previewSize.width, previewSize.height,
                    false);

            // First tries the frame as delivered. If that fails, it tries the frame turned 90
            // degrees with width and height swapped, so a barcode lying along the other axis is
            // also attempted.
            if (!scanImage(source)) {
                byte[] rotatedData = rotatePicture(data, previewSize.width, previewSize.height);

                source = new PlanarYUVLuminanceSource(
                        rotatedData, previewSize.height, previewSize.width,
                        0, 0, previewSize.height, previewSize.width,
                        false);

                if (!scanImage(source)) {
                    // Both orientations failed, so the capture is re-armed through previewClicked,
                    // including another autofocus pass when that focus mode is set.
                    previewClicked();
                }
            }
        }
    };

    /**
     * Returns true and broadcasts the text when a barcode decodes; a ReaderException means nothing
     * was found and yields false.
     */
    private boolean scanImage(PlanarYUVLuminanceSource source) {
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

        Result result = null;
        try {
            result = _multiFormatReader.decodeWithState(bitmap);
        } catch (ReaderException e) {
            /* continue */
        } finally {
            // Resetting in finally clears the reader's state after both success and failure,
            // before the next frame.
            _multiFormatReader.reset();
        }

        if (result != null) {
            getActivity().sendBroadcast(createResultIntent(result));
            // On success the hints return to the idle state, and capture stays disarmed until the
            // next tap.
            _startScanHint.setVisibility(View.VISIBLE);
            _redLineHint1.setVisibility(View.GONE);
            _redLineHint2.setVisibility(View.GONE);

            return true;
        }

        return false;
    }

    /**
     * Turns the luminance plane 90 degrees clockwise: input pixel (x, y) moves to row x, column
     * inputHeight - y - 1, of an image inputHeight wide. For a 4x2 input, pixel (0, 0) lands at
     * index 1 and pixel (3, 1) at index 6. Only the first width*height bytes are written, and the
     * rest of the same-length buffer stays zero.
     */
    private static byte[] rotatePicture(byte[] data, int inputWidth, int inputHeight) {
        byte[] rotatedData = new byte[data.length];
        for (int y = 0, viewHeight = inputHeight; y < viewHeight; y++)
            for (int x = 0,viewWidth = inputWidth; x < viewWidth; x++)
                rotatedData[x * inputHeight + inputHeight - y - 1] = data[x + y * inputWidth];
        return rotatedData;
    }

    /**
     * Packs the decoded text as a string extra on a broadcast intent with a fixed action; the
     * barcode format and raw bytes are not included.
     */
    private static Intent createResultIntent(Result result) {
        Intent intent = new Intent("com.zenverix.mobile.base.hardware.datacollection.PictureScanner.ACTION_SCAN");
        intent.putExtra("com.zenverix.mobile.base.hardware.datacollection.PictureScanner.EXTRA_DATA_STRING", result.getText());
        return intent;
    }

    /**
     * A host activity implements this to learn when the user closes the scanner with the close
     * button.
     */
    public interface IPictureScannerFragmentDelegate {
        void onPictureScannerClosed();
    }
}
