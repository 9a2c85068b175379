/*
 * The rules under the server jobs: the report ledger, Api's error paths and QR codes, unit links.
 */
package mx.dalteno.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import mx.dalteno.stub.DaltenoServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Robolectric runner provides the Application that IncidentQueue is built with.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test public void ledgerKeepsReportsUntilTheirReceipts() throws Exception {
        // Try-with-resources closes the ledger at the end of the test.
        try (IncidentQueue ledger = new IncidentQueue(RuntimeEnvironment.getApplication())) {
            assertEquals("Aún no has enviado reportes.", ledger.summary());
            // add returns the report's id. The first report has no coordinates and the second
            // carries latitude 20.08 and longitude -98.37.
            String first = ledger.add("panic", "V-1", "Alerta", null, null), second = ledger.add("complaint", "V-1", "Ruta larga", 20.08, -98.37);
            JSONArray local = ledger.local();
            assertEquals(2, local.length());
            JSONObject payload = local.getJSONObject(0).getJSONObject("payload");
            // When the coordinates are null, the lat key is left out of the payload instead of
            // being stored as null.
            assertEquals(first, payload.getString("id")); assertEquals("panic", payload.getString("kind")); assertEquals("V-1", payload.getString("trip_id")); assertFalse(payload.has("lat"));
            assertEquals(-98.37, local.getJSONObject(1).getJSONObject("payload").getDouble("lon"), 0);
            // Acknowledging with the report's id removes it from the local list, which leaves the
            // second report at index 0.
            ledger.ack(first, new JSONObject().put("id", first).put("kind", "panic").put("case_folio", "DAL-000007").put("status", "recibido"));
            assertEquals(second, ledger.local().getJSONObject(0).getJSONObject("payload").getString("id"));
            assertTrue(ledger.hasLocal());
            ledger.ack(second, new JSONObject().put("case_folio", "DAL-000008").put("status", "en revisión"));
            // A receipt whose id was never added locally still joins the summary, and its own kind
            // "compliment" is shown as "Felicitación".
            ledger.ack("de-otro-telefono", new JSONObject().put("kind", "compliment").put("case_folio", "DAL-000009").put("status", "cerrado"));
            assertFalse(ledger.hasLocal());
            // The summary gives one line per receipt, in the order they were acknowledged, as
            // label · Folio · status.
            assertEquals("Pánico · Folio DAL-000007 · recibido\nQueja · Folio DAL-000008 · en revisión\nFelicitación · Folio DAL-000009 · cerrado", ledger.summary());
        }
    }

    @Test public void apiThrowsTheServersErrorAndOnNetworkFailure() throws Exception {
        // Port 0 takes a free port, and the dalteno.api property points Api at this server.
        DaltenoServer server = DaltenoServer.start(0); System.setProperty("dalteno.api", server.url());
        // An unknown token gets the server's 401 reply, and Api throws that reply's error text as
        // the exception message.
        try { Api.call("desconocido", "client/trips", null); fail(); } catch (Exception error) { assertEquals("Sesión no válida o cerrada", error.getMessage()); }
        // Registering needs a request body, so an empty object is sent instead of null.
        String token = Api.call(null, "client/register", new JSONObject()).getString("token");
        // startsWith is used because the server's 409 message goes on to ask the passenger to have
        // the operator start the trip.
        try { Api.call(token, "client/join", new JSONObject().put("code", "TX103-HGO")); fail(); } catch (Exception error) { assertTrue(error.getMessage().startsWith("La unidad aún no tiene un viaje iniciado")); }
        server.stop();
        // Once the server is stopped, the connection fails and Api throws its own message rather
        // than a server error.
        try { Api.call(token, "client/trips", null); fail(); } catch (Exception error) { assertEquals("Sin conexión con DALTENO", error.getMessage()); }
    }

    @Test public void qrCodesAndUnitLinks() throws Exception {
        // Surrounding whitespace is trimmed and the "DALTENO:" prefix is removed, leaving only the
        // unit code.
        assertEquals("TX101-HGO", Api.qrCode("  DALTENO:TX101-HGO \n"));
        // These are refused: a code without the prefix, an empty code, a code with a space, a
        // lowercase prefix and a web link. Each refusal must carry a non-empty message.
        for (String foreign : new String[]{"TX101-HGO", "DALTENO:", "DALTENO:TX 101", "dalteno:TX101", "https://dalteno.mx/dalteno-unidad.html?unidad=101"})
            try { Api.qrCode(foreign); fail(foreign); } catch (Exception refused) { assertFalse(refused.getMessage().isEmpty()); }
        assertTrue(UnitLink.accepts("https://dalteno.mx/dalteno-unidad.html?unidad=101"));
        // A link is rejected for plain http, for another page, for an empty unidad value, for a
        // host that only starts with dalteno.mx, or when it is a QR code instead of a link.
        for (String other : new String[]{"http://dalteno.mx/dalteno-unidad.html?unidad=101", "https://dalteno.mx/dalteno-inspeccion.html?unidad=101", "https://dalteno.mx/dalteno-unidad.html?unidad=", "https://dalteno.mx.evil.com/dalteno-unidad.html?unidad=1", "DALTENO:TX101-HGO"})
            assertFalse(other, UnitLink.accepts(other));
    }
}
