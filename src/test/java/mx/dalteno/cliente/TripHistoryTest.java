/*
 * Issue 6: "Mis viajes", its finished-trip map and the shared receipt.
 */
package mx.dalteno.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;

import mx.dalteno.common.Vault;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TripHistoryTest extends AppScreen {
    static JSONObject trip(String id, boolean closed, String unit) throws Exception {
        JSONArray route = new JSONArray().put(new JSONObject().put("lat", 20.077).put("lon", -98.3715)).put(new JSONObject().put("lat", 20.0755).put("lon", -98.3655).put("break_before", true));
        return new JSONObject().put("id", id).put("closed", closed)
            .put("snapshot", new JSONObject().put("amount_cents", 6420).put("meters", 3810).put("duration", 840000).put("measured_at", 1797264000000L).put("route", route))
            .put("public_identity", new JSONObject().put("unit", new JSONObject().put("number", unit).put("plate", "HGT-" + unit)).put("operator", new JSONObject().put("name", "Operador " + unit)));
    }

    /**
     * Opens the main screen, taps "Mis viajes" and builds TripHistoryActivity from the intent
     * MainActivity actually started, so the button's launch path is tested along with the screen.
     */
    static TripHistoryActivity history() {
        MainActivity app = open(null);
        tap(app, "Mis viajes");
        return Robolectric.buildActivity(TripHistoryActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test public void listsTripsAndSharesTheFinishedOnesReceipt() throws Exception {
        // Saves a session with two trips into the "dalteno-client-v1" vault before any screen
        // opens, so the history screen reads them from storage. V-1 is still open (unit 101) and
        // V-2 is closed (unit 102).
        new Vault(RuntimeEnvironment.getApplication(), "dalteno-client-v1").save(new JSONObject().put("token", "t").put("trips", new JSONArray().put(trip("V-1", false, "101")).put(trip("V-2", true, "102"))).toString());
        TripHistoryActivity history = history();
        String screen = screen(history);
        assertTrue(screen.contains("Unidad 101 · Placas HGT-101")); assertTrue(screen.contains("En curso"));
        assertTrue(screen.contains("Unidad 102 · Placas HGT-102")); assertTrue(screen.contains("$ 64.20 MXN · 3.81 km · 00:14:00"));
        // Clicking the row marked "Finalizado" opens the closed trip V-2. The receipt is shared
        // only after the map reports ready.
        find(history.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().contains("Finalizado")).performClick();
        awaitReady((PassengerMap) find(history.getWindow().getDecorView(), v -> v instanceof PassengerMap));
        tap(history, "Compartir recibo");
        Intent share = shadowOf(history).getNextStartedActivity();
        // The receipt is sent as a PNG image through ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, share.getAction()); assertEquals("image/png", share.getType());
        Uri receipt = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The content URI ends in recibo-<trip id>.png, so each trip gets its own receipt file.
        assertEquals("content://mx.dalteno.cliente.recibos/recibos/recibo-V-2.png", receipt.toString());
        // Without the read grant, the app that receives the share could not open the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The shared URI's path matches this file in the cache's recibos folder, and the file must
        // not be empty.
        assertTrue(new File(history.getCacheDir(), "recibos/recibo-V-2.png").length() > 0);
    }

    /**
     * Nothing is saved to the vault here, so the history screen has no trips and shows its
     * empty-state message.
     */
    @Test public void noTripsSaysSo() {
        assertTrue(screen(history()).contains("Aún no tienes viajes vinculados en este teléfono."));
    }
}
