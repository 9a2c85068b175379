/*
 * Issue 3's jobs through MainActivity against the stand-in server: linking, the poll, panic,
 * reports and logout.
 */
package mx.dalteno.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import mx.dalteno.common.Api;
import mx.dalteno.common.IncidentQueue;
import mx.dalteno.common.Vault;
import mx.dalteno.stub.Launch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public class ServerJobsTest extends AppScreen {
    static IncidentQueue ledger() { return new IncidentQueue(RuntimeEnvironment.getApplication()); }

    @Test public void linkShowsTheTripAndRefusesForeignText() throws Exception {
        MainActivity app = linked("DALTENO:TX101-HGO");
        String screen = screen(app);
        for (String shown : new String[]{"$ 87.50", "5.23 km", "María Fernanda Ortiz Cruz", "Unidad 101 · Placas HGT-482-A", "Tarjetón: TUL-0451"}) assertTrue(shown, screen.contains(shown));
        app.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/otro")));
        assertEquals("QR no válido", title(dialog()));
    }

    @Test public void pollSendsQueuedReportsAndKeepsDataWhenServerIsGone() throws Exception {
        MainActivity app = linked("DALTENO:TX101-HGO");
        try (IncidentQueue ledger = ledger()) { ledger.add("complaint", "V-1001", "Tomó una ruta más larga", null, null); }
        Launch.poll(app);
        try (IncidentQueue ledger = ledger()) { assertFalse(ledger.hasLocal()); assertTrue(ledger.summary().contains("Queja · Folio DAL-000001 · recibido")); }
        server.stop();
        Launch.poll(app);
        String screen = screen(app);
        assertTrue(screen.contains("Sin actualizar:"));
        assertTrue(screen.contains("$ 87.50"));
    }

    @Test public void panicNeedsAnOpenTripAndReachesTheServer() throws Exception {
        tap(open(null), "Pánico");
        assertEquals("Pánico", title(dialog()));
        MainActivity app = linked("DALTENO:TX101-HGO");
        tap(app, "Pánico");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Alerta guardada", title(dialog()));
        Launch.settle(app);
        assertEquals("panic", Api.call(token(), "client/reports", null).getJSONArray("reports").getJSONObject(0).getString("kind"));
    }

    @Test public void reportNeedsATextAndGetsAFolio() throws Exception {
        MainActivity app = linked("DALTENO:TX101-HGO");
        tap(app, "Reporte");
        AlertDialog form = dialog();
        press(AlertDialog.BUTTON_POSITIVE);
        EditText detail = (EditText) find(form.getWindow().getDecorView(), v -> v instanceof EditText);
        assertTrue(form.isShowing());
        assertEquals("Escribe una descripción", detail.getError().toString());
        detail.setText("El operador fue muy amable");
        press(AlertDialog.BUTTON_POSITIVE);
        Launch.settle(app);
        assertEquals("Reporte recibido", title(dialog()));
        assertTrue(Shadows.shadowOf(dialog()).getMessage().toString().startsWith("Folio: DAL-000001\nEstado: recibido"));
    }

    @Test public void myReportsBringsTheServersList() throws Exception {
        MainActivity app = linked("DALTENO:TX101-HGO");
        Api.call(token(), "client/incidents", new JSONObject().put("id", "r-1").put("kind", "suggestion").put("detail", "Más unidades"));
        tap(app, "Consultar estado de mis reportes");
        assertEquals("Aún no has enviado reportes.", Shadows.shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        Launch.settle(app);
        assertEquals("Sugerencia · Folio DAL-000001 · recibido", Shadows.shadowOf(dialog()).getMessage().toString());
    }

    @Test public void logoutWaitsForReceiptsThenRevokesTheToken() throws Exception {
        MainActivity app = linked("DALTENO:TX101-HGO");
        String token = token();
        try (IncidentQueue ledger = ledger()) { ledger.add("suggestion", "V-1001", "Aire acondicionado", null, null); }
        tap(app, "Cerrar sesión");
        assertEquals("Reportes sin recepción confirmada", title(dialog()));
        Launch.poll(app);
        tap(app, "Cerrar sesión");
        press(AlertDialog.BUTTON_POSITIVE);
        Launch.settle(app);
        assertNull(new Vault(app, "dalteno-client-v1").read());
        try { Api.call(token, "client/trips", null); throw new AssertionError("token still works"); }
        catch (Exception revoked) { assertEquals("Sesión no válida o cerrada", revoked.getMessage()); }
    }
}
