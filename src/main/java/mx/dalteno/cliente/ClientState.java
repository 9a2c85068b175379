/*
 * Builds a one-line status string from a trip-link JSON response, checking linked trips, then a
 * link error, then a pending admission, then falling back to a scan prompt.
 */
package mx.dalteno.cliente;

import org.json.JSONArray;
import org.json.JSONObject;

final class ClientState {
    private ClientState() {}

    static String status(JSONObject response) {
        JSONArray trips = response.optJSONArray("trips");
        // An empty trips array counts as no trips.
        if (trips != null && trips.length() != 0) {
            if ("pending".equals(response.optString("admission_status"))) {
                return UnitAdmission.message(response);
            }
            return "Viajes vinculados · El importe y la ubicación provienen del taxímetro del operador.";
        }
        String error = response.optString("link_error");
        // A missing link_error yields an empty string and falls through.
        if (!error.isEmpty()) return "Sin viaje vinculado. " + error;
        // Checked after the link error, so an error wins over a pending admission when no trip is
        // linked.
        if ("pending".equals(response.optString("admission_status"))) {
            return UnitAdmission.message(response);
        }
        return "Sin viaje vinculado. Escanea el QR del taxi después de que el operador inicie el viaje.";
    }
}
