/*
 * Issue 2's jobs through the real activities: the start screen and the QR scanner.
 */
package mx.dalteno.cliente;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import mx.dalteno.common.Vault;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class AppTest extends AppScreen {
    @Test public void startShowsPromptAndTiles() {
        String screen = screen(open(null));
        assertTrue(screen.contains("Sin viaje vinculado. Escanea el QR del taxi después de que el operador inicie el viaje."));
        for (String tile : new String[]{"Pánico", "Escanear QR", "Mis viajes", "Reporte"}) assertTrue(tile, screen.contains(tile));
    }

    @Test public void unreadableAccountAlertsAndScreenStillBuilds() throws Exception {
        new Vault(RuntimeEnvironment.getApplication(), "dalteno-client-v1").save("no es JSON {");
        MainActivity app = open(null);
        assertEquals("No se pudo abrir el acceso", title(dialog()));
        assertTrue(screen(app).contains("Escanear QR"));
    }

    @Test public void refusedCameraIsExplained() {
        QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(scanner).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        scanner.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(((TextView) scanner.findViewById(R.id.scan_message)).getText().toString().startsWith("Cámara no autorizada"));
    }

    @Test public void scannedCodeComesBackAndOpensLinkDialog() {
        MainActivity app = open(null);
        tap(app, "Escanear QR");
        Intent started = shadowOf(app).getNextStartedActivityForResult().intent;
        QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class, started).setup().get();
        BarcodeCallback callback = ReflectionHelpers.getField(scanner.findViewById(R.id.scan_camera), "callback");
        callback.barcodeResult(new BarcodeResult(new Result("DALTENO:TX101-HGO", null, null, BarcodeFormat.QR_CODE), null));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        app.onActivityResult(IntentIntegrator.REQUEST_CODE, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("Vincular este viaje", title(dialog()));
    }
}
