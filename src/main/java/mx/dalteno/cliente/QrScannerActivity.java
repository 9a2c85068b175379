/*
 * Full-screen QR scanner that returns the first decoded QR text to the caller as SCAN_RESULT with
 * RESULT_OK and then closes. The camera view decodes continuously, but results count only while
 * the activity is in the foreground: onResume starts the camera and onPause pauses it. Once a
 * result is delivered, no further starts happen. After a camera error or a refused permission,
 * failed blocks automatic restarts until Retry or a granted permission clears it. A missing camera
 * permission is requested at start time, and its answer resumes the flow.
 */
package mx.dalteno.cliente;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Collections;
import java.util.List;

public final class QrScannerActivity extends Activity {
    /**
     * Request code that links onRequestPermissionsResult to this activity's camera request.
     */
    private static final int CAMERA_PERMISSION = 620;

    private BarcodeView camera;
    private TextView message;
    /**
     * Set once a result has been handed back; later decode callbacks and camera starts are
     * ignored.
     */
    private boolean delivered;
    /**
     * True between onResume and onPause; decoded codes and camera starts outside that window are
     * ignored.
     */
    private boolean foreground;
    /**
     * Set after a camera error or a refused permission so that onResume does not reopen the camera
     * by itself.
     */
    private boolean failed;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.qr_scanner);
        message = findViewById(R.id.scan_message);
        findViewById(R.id.scan_back).setOnClickListener(view -> finish());
        findViewById(R.id.scan_retry).setOnClickListener(view -> { failed=false; startCamera(); });
        try {
            camera=findViewById(R.id.scan_camera);
            // Restricts decoding to QR codes only.
            camera.setDecoderFactory(new DefaultDecoderFactory(Collections.singletonList(BarcodeFormat.QR_CODE)));
            camera.addStateListener(new CameraPreview.StateListener() {
                @Override public void previewStarted() { message.setText("Apunta al QR de DALTENO"); }
                @Override public void cameraError(Exception error) { showCameraError(); }
                @Override public void previewSized() { }
                @Override public void previewStopped() { }
                @Override public void cameraClosed() { }
            });
            camera.decodeContinuous(new BarcodeCallback() {
                @Override public void possibleResultPoints(List<ResultPoint> resultPoints) { }
                @Override public void barcodeResult(BarcodeResult result) {
                    // Continuous decoding can report the same code repeatedly, and results can
                    // arrive after onPause; both cases are dropped here.
                    if (delivered || !foreground || result == null) return;
                    // Marks delivery and pauses before finishing, so no second code is processed
                    // while the activity closes.
                    delivered=true; camera.pause();
                    setResult(RESULT_OK, new Intent()
                        .putExtra("SCAN_RESULT", result.getText())
                        .putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
                    finish();
                }
            });
        } catch (RuntimeException exception) {
            // Si la vista de cámara falla al prepararse, se muestra el error
            // en lugar de cerrar la pantalla.
            showCameraError();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        foreground=true;
        // After a failure the camera waits for Retry instead of reopening on every resume.
        if (!failed) startCamera();
    }

    @Override protected void onPause() {
        foreground=false;
        // Deja de decodificar mientras la pantalla no está en primer plano.
        if (camera != null) camera.pause();
        super.onPause();
    }

    private void startCamera() {
        // camera is null when preparing the view threw in onCreate.
        if (!foreground || delivered || camera == null) return;
        if (checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED) {
            message.setText("Permite usar la cámara para escanear el QR.");
            // The answer arrives in onRequestPermissionsResult, which calls startCamera again when
            // the permission is granted.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
            return;
        }
        try {
            message.setText("Abriendo cámara…");
            camera.resume();
        } catch (RuntimeException exception) {
            showCameraError();
        }
    }

    /**
     * camera can still be null here when the view failed to prepare in onCreate.
     */
    void showCameraError() {
        failed = true;
        if (camera != null) camera.pause();
        if (message != null) message.setText("No se pudo abrir la cámara. Cierra otras apps que la estén usando y pulsa Reintentar. También puedes escanear el QR con la cámara del teléfono y abrir la web.");
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_PERMISSION) return;
        // An empty result array, which Android delivers when the request is cancelled, counts as a
        // refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { failed=false; startCamera(); }
        else { failed=true; message.setText("Cámara no autorizada. Puedes habilitarla en Ajustes de Android > Aplicaciones > DALTENO Cliente > Permisos, o usar la cámara del teléfono para abrir la web."); }
    }
}
