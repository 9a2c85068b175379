/*
 * Joining a trip from the taxi's unit page link: the request goes to the server, which waits for
 * the unit's open trip; every poll asks again until the passenger is admitted or rejected.
 */
package mx.dalteno.cliente;

import mx.dalteno.common.Api;
import mx.dalteno.common.Vault;

import org.json.JSONObject;

final class UnitAdmission {
    private UnitAdmission() {}

    /** Works on a copy of account; a new token is saved to the Vault before the request, and a new request drops an earlier link error. */
    static JSONObject request(JSONObject account, Vault vault, String link) throws Exception {
        JSONObject next = new JSONObject(account.toString());
        if (!next.has("token")) { next.put("token", Api.call(null, "client/register", new JSONObject()).getString("token")); vault.save(next.toString()); }
        JSONObject reply = Api.call(next.getString("token"), "client/admission", new JSONObject().put("link", link));
        JSONObject unit = reply.optJSONObject("unit");
        next.put("admission_status", reply.optString("admission_status", "pending")).put("admission_unit", unit == null ? "" : unit.optString("number")).remove("link_error");
        vault.save(next.toString());
        return next;
    }

    static String message(JSONObject account) {
        String unit = account.optString("admission_unit");
        return "Solicitud enviada" + (unit.isEmpty() ? "" : " a la unidad " + unit) + ". Espera a que el operador inicie el viaje y confirme tu ingreso.";
    }

    /** While the request is pending, asks the server: admitted sets admission_trip, rejected sets link_error. */
    static void refresh(JSONObject next) throws Exception {
        if (!"pending".equals(next.optString("admission_status"))) return;
        JSONObject reply = Api.call(next.getString("token"), "client/admission", null);
        String status = reply.optString("admission_status");
        if ("admitted".equals(status)) next.put("admission_status", status).put("admission_trip", reply.getString("trip"));
        else if ("rejected".equals(status)) next.put("admission_status", status).put("link_error", reply.optString("reason", "La solicitud fue rechazada."));
    }
}
