/*
 * Issue 5: joining a trip from the taxi's unit page link, through MainActivity and the stand-in.
 */
package mx.dalteno.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import mx.dalteno.stub.Launch;

import org.junit.Test;

public class AdmissionTest extends AppScreen {
    static MainActivity request(String unit) throws Exception {
        MainActivity app = open("https://dalteno.mx/dalteno-unidad.html?unidad=" + unit);
        press(AlertDialog.BUTTON_POSITIVE); Launch.settle(app); return app;
    }

    @Test public void pendingUntilThePollAdmits() throws Exception {
        MainActivity app = request("101");
        assertTrue(screen(app).contains("Solicitud enviada a la unidad 101"));
        assertFalse(screen(app).contains("$ 87.50"));
        Launch.poll(app);
        Launch.poll(app);
        assertTrue(screen(app).contains("$ 87.50"));
        assertTrue(screen(app).contains("Unidad 101 · Placas HGT-482-A"));
    }

    @Test public void takenTripRejectsAndNoTripKeepsWaiting() throws Exception {
        MainActivity app = request("104");
        Launch.poll(app);
        assertTrue(screen(app).contains("Sin viaje vinculado. El viaje de la unidad 104 ya tiene un pasajero."));
        app.onNewIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://dalteno.mx/dalteno-unidad.html?unidad=103")));
        press(AlertDialog.BUTTON_POSITIVE); Launch.settle(app);
        Launch.poll(app);
        assertTrue(screen(app).contains("Solicitud enviada a la unidad 103"));
    }

    @Test public void inspectionOpensTheInspectionPage() {
        MainActivity app = open("https://dalteno.mx/dalteno-unidad.html?unidad=102");
        press(AlertDialog.BUTTON_NEUTRAL);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://dalteno.mx/dalteno-inspeccion.html?unidad=102", view.getDataString());
    }
}
