package br.com.nordenia.androidframework.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.nordenia.androidframework.R;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Reads a bar code with the camera. Extras: "message" (shown over the preview) and "regex" (the
 * text to accept). Returns the accepted text under "pc_info" with RESULT_OK, or an "error" text
 * with 998 (camera permission refused) or 999 (the camera could not be used).
 */
public class BarCodeReaderActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public static final int RESULT_PERMISSION_DENIED = 998;
    public static final int RESULT_ERROR = 999;

    private static final int RC_CAMERA = 1;

    private final MultiFormatReader mReader = new MultiFormatReader();
    private Pattern mPattern;
    private SurfaceHolder mHolder;
    private boolean mSurfaceReady;
    private Camera mCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPattern = Pattern.compile(getIntent().getStringExtra("regex"));

        FrameLayout root = new FrameLayout(this);
        SurfaceView preview = new SurfaceView(this);
        root.addView(preview);
        TextView message = new TextView(this);
        message.setText(getIntent().getCharSequenceExtra("message"));
        message.setGravity(Gravity.CENTER);
        root.addView(message, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);

        mHolder = preview.getHolder();
        mHolder.addCallback(this);

        if (!hasCameraPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasCameraPermission()) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RC_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                finishWithError(RESULT_PERMISSION_DENIED, R.string.afw_error_camera_permission);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
    }

    /**
     * Decodes the frame (NV21, luminance first); the first text that matches the regex is returned.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            if (mPattern.matcher(result.getText()).matches()) {
                releaseCamera();
                setResult(RESULT_OK, new Intent().putExtra("pc_info", result.getText()));
                finish();
            }
        } catch (NotFoundException ignore) {
            // No code in this frame: keep scanning.
        } finally {
            mReader.reset();
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void openCamera() {
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open();
        } catch (RuntimeException ex) {
            Log.e("AndroidFramework", "Camera unavailable", ex);
        }
        if (mCamera == null) {
            finishWithError(RESULT_ERROR, R.string.afw_error_camera_unavailable);
            return;
        }
        startPreview();
    }

    private void startPreview() {
        if (mCamera == null || !mSurfaceReady) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (IOException ex) {
            Log.e("AndroidFramework", "Camera preview failed", ex);
            releaseCamera();
            finishWithError(RESULT_ERROR, R.string.afw_error_camera_unavailable);
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void finishWithError(int resultCode, int errorResId) {
        setResult(resultCode, new Intent().putExtra("error", getString(errorResId)));
        finish();
    }
}
