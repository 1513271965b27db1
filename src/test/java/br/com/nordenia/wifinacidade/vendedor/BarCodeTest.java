/*
 * Walks the bar-code path of the recharge screen. Choosing index 1 of the method spinner starts
 * the reader for a result, a synthetic camera frame is pushed into the reader, and the reader's
 * result is handed back so the screen consults the client and recharges. openReader must run first
 * in each test, because it fills the recharge and started fields that the assertions and the
 * hand-back use.
 */
package br.com.nordenia.wifinacidade.vendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.nordenia.androidframework.app.BarCodeReaderActivity;
import br.com.nordenia.wifinacidade.vendedor.domain.Recharge;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The client code read from a camera frame, then consulted and recharged.
 */
public class BarCodeTest extends StubTestCase {

    private RechargeActivity recharge;
    private ShadowActivity.IntentForResult started;

    private BarCodeReaderActivity openReader(boolean cameraAllowed) {
        login();
        recharge = openRecharge();
        ((Spinner) recharge.findViewById(R.id.spn_method)).setSelection(1);
        // The reader's start does not show up during setSelection itself, so the test waits until
        // it does.
        waitFor(() -> shadowOf(recharge).peekNextStartedActivityForResult() != null);
        started = shadowOf(recharge).getNextStartedActivityForResult();
        if (cameraAllowed) {
            // Granted before the reader is built, so the reader finds the permission when created;
            // when it is left out, the test answers the permission request itself.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        return Robolectric.buildActivity(BarCodeReaderActivity.class, started.intent).setup().get();
    }

    /** An NV21 preview frame of the camera's size showing the text as a Code 128. */
    private static Camera showCode(BarCodeReaderActivity reader, String text) {
        SurfaceView preview = (SurfaceView) ((ViewGroup) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Firing surfaceCreated on each registered callback opens the reader's camera, which is
        // then read back from its private mCamera field.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(reader, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new Code128Writer().encode(text, BarcodeFormat.CODE_128, size.width, size.height / 2);
        // NV21 holds a full luma plane plus a half-size interleaved chroma plane, so a 640x480
        // preview needs 640*480*3/2 = 460800 bytes. Filling with 128 makes the chroma neutral, and
        // the loop then writes luma only.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // The code is half the frame tall and drawn from a quarter of the way down, so on
                // a 480-row frame the bars cover rows 120 to 359; pixels outside it are white
                // (255).
                int row = y - size.height / 4;
                boolean black = row >= 0 && row < code.getHeight() && x < code.getWidth() && code.get(x, row);
                frame[y * size.width + x] = black ? 0 : (byte) 255;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        return camera;
    }

    @Test
    public void codeFromAFrameIsConsultedAndRecharged() {
        BarCodeReaderActivity reader = openReader(true);
        assertEquals("^[A-Za-z0-9]{5,}$", started.intent.getStringExtra("regex"));
        assertEquals("Aponte a câmera para o código de barras do cliente",
                ((TextView) ((ViewGroup) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1)).getText().toString());

        // "AB-12" fails the pattern of five or more alphanumerics because of its hyphen, so the
        // reader must keep running.
        showCode(reader, "AB-12");
        assertFalse(reader.isFinishing());
        Camera camera = showCode(reader, CLIENT_CODE);
        assertTrue(reader.isFinishing());
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(CLIENT_CODE, shadowOf(reader).getResultIntent().getStringExtra("pc_info"));

        // Robolectric does not route one activity's result to another, so the reader's code and
        // intent are delivered by hand.
        shadowOf(recharge).receiveResult(started.intent, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        waitFor(() -> "Maria Souza".equals(((TextView) recharge.findViewById(R.id.txv_name)).getText().toString()));
        assertEquals("CPF: ***.456.789-**", ((TextView) recharge.findViewById(R.id.txv_cpf)).getText().toString());

        recharge.findViewById(R.id.btn_confirm).performClick();
        waitFor(recharge::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(recharge).getResultCode());
        Recharge sold = shadowOf(recharge).getResultIntent().getParcelableExtra(RechargeActivity.EXTRA_RECHARGE);
        assertEquals("Maria Souza", sold.getUser());
        // The balance drops from 200.00, the value the cancel tests show it returning to.
        assertEquals("195.00", server.getBalance());
    }

    @Test
    public void refusedPermissionOffersTheSettings() {
        BarCodeReaderActivity reader = openReader(false);
        // Answers the permission request as refused, because CAMERA was not granted in
        // openReader(false).
        reader.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(reader.isFinishing());
        assertEquals(BarCodeReaderActivity.RESULT_PERMISSION_DENIED, shadowOf(reader).getResultCode());

        shadowOf(recharge).receiveResult(started.intent, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        waitForSnack(recharge, "Permita o uso da câmera para ler o código de barras.");
        // The snackbar's action must lead to this app's details page in the system settings.
        recharge.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(recharge).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + recharge.getPackageName(), settings.getDataString());
    }
}
