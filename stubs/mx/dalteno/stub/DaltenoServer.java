/*
 * Stand-in for the DALTENO server, which is not ours: the client endpoints of ../shared/design.md
 * over the JDK's HttpServer, state in memory, seeded from stubs/seed.json. Tests and the start
 * command run it on 127.0.0.1 with a free port and point the app at url() through dalteno.api.
 */
package mx.dalteno.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DaltenoServer {
    private static final class Failure extends Exception { final int code; Failure(int code, String message) { super(message); this.code = code; } }

    private final HttpServer http;
    private final JSONArray units;
    private final Map<String, Boolean> tokens = new HashMap<>();
    private final Map<String, JSONObject> receipts = new LinkedHashMap<>();
    private final Map<String, String> reporter = new HashMap<>();
    /** Per token: the unit it asked to join, and the answer once there is one. */
    private final Map<String, JSONObject> admissions = new HashMap<>();
    private int folio;

    private DaltenoServer(int port) throws Exception {
        units = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8)).getJSONArray("units");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public static DaltenoServer start(int port) throws Exception { return new DaltenoServer(port); }
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }
    public void stop() { http.stop(0); }

    private void handle(HttpExchange exchange) {
        int code = 200; JSONObject reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            synchronized (this) { reply = route(exchange.getRequestURI().getPath().substring(1), "POST".equals(exchange.getRequestMethod()) ? new JSONObject(body.isEmpty() ? "{}" : body) : null, token); }
        } catch (Failure failure) { code = failure.code; reply = error(failure.getMessage()); }
        catch (Exception exception) { code = 400; reply = error("Solicitud no válida: " + exception.getMessage()); }
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length); out.write(bytes);
        } catch (Exception ignored) {}
    }

    private static JSONObject error(String message) { try { return new JSONObject().put("error", message); } catch (Exception e) { throw new IllegalStateException(e); } }

    private JSONObject route(String path, JSONObject body, String token) throws Exception {
        if (path.equals("client/register") && body != null) { String created = UUID.randomUUID().toString(); tokens.put(created, true); return new JSONObject().put("token", created); }
        if (token == null || !tokens.containsKey(token)) throw new Failure(401, "Sesión no válida o cerrada");
        switch ((body == null ? "GET " : "POST ") + path) {
            case "POST client/join": {
                JSONObject unit = unit("code", body.optString("code"));
                if (unit == null) throw new Failure(404, "Código de taxi desconocido");
                JSONObject trip = openTrip(unit);
                if (trip == null) throw new Failure(409, "La unidad aún no tiene un viaje iniciado. Pide al operador que lo inicie.");
                if (trip.has("passenger") && !trip.getString("passenger").equals(token)) throw new Failure(409, "Este viaje ya tiene un pasajero vinculado.");
                trip.put("passenger", token);
                return new JSONObject().put("trip", trip.getString("id"));
            }
            case "GET client/trips": {
                List<JSONObject> mine = new ArrayList<>();
                for (int i = 0; i < units.length(); i++) {
                    JSONObject unit = units.getJSONObject(i); JSONArray trips = unit.getJSONArray("trips");
                    for (int j = 0; j < trips.length(); j++) if (token.equals(trips.getJSONObject(j).optString("passenger"))) mine.add(visible(unit, trips.getJSONObject(j)));
                }
                mine.sort((a, b) -> Long.compare(b.optJSONObject("snapshot").optLong("measured_at"), a.optJSONObject("snapshot").optLong("measured_at")));
                return new JSONObject().put("trips", new JSONArray(mine));
            }
            case "POST client/admission": {
                String link = body.optString("link"); int at = link.indexOf("unidad=");
                JSONObject unit = at < 0 ? null : unit("number", link.substring(at + 7));
                if (unit == null) throw new Failure(404, "Unidad no registrada");
                admissions.put(token, new JSONObject().put("unit", unit.getString("number")));
                return new JSONObject().put("admission_status", "pending").put("unit", identity(unit).getJSONObject("unit"));
            }
            case "GET client/admission": {
                JSONObject admission = admissions.get(token);
                if (admission == null) throw new Failure(404, "No hay solicitud de ingreso");
                JSONObject trip = admission.has("status") ? null : openTrip(unit("number", admission.getString("unit")));
                if (trip != null && !trip.has("passenger")) trip.put("passenger", token);
                if (trip != null && trip.getString("passenger").equals(token)) admission.put("status", "admitted").put("trip", trip.getString("id"));
                else if (trip != null) admission.put("status", "rejected").put("reason", "El viaje de la unidad " + admission.getString("unit") + " ya tiene un pasajero.");
                JSONObject reply = new JSONObject().put("admission_status", admission.optString("status", "pending"));
                if (admission.has("trip")) reply.put("trip", admission.getString("trip"));
                if (admission.has("reason")) reply.put("reason", admission.getString("reason"));
                return reply;
            }
            case "POST client/incidents": {
                String id = body.getString("id");
                if (!receipts.containsKey(id)) {
                    receipts.put(id, new JSONObject().put("id", id).put("kind", body.optString("kind")).put("trip_id", body.optString("trip_id"))
                        .put("case_folio", String.format("DAL-%06d", ++folio)).put("status", "recibido").put("received_at", System.currentTimeMillis()));
                    reporter.put(id, token);
                }
                return receipts.get(id);
            }
            case "GET client/reports": {
                JSONArray mine = new JSONArray();
                for (Map.Entry<String, JSONObject> receipt : receipts.entrySet()) if (token.equals(reporter.get(receipt.getKey()))) mine.put(receipt.getValue());
                return new JSONObject().put("reports", mine);
            }
            case "POST client/logout": tokens.remove(token); return new JSONObject();
            default: throw new Failure(404, "Ruta desconocida: " + path);
        }
    }

    private JSONObject unit(String key, String value) {
        for (int i = 0; i < units.length(); i++) if (units.optJSONObject(i).optString(key).equals(value)) return units.optJSONObject(i);
        return null;
    }

    private static JSONObject openTrip(JSONObject unit) {
        JSONArray trips = unit.optJSONArray("trips");
        for (int i = 0; i < trips.length(); i++) if (!trips.optJSONObject(i).optBoolean("closed")) return trips.optJSONObject(i);
        return null;
    }

    private static JSONObject identity(JSONObject unit) throws Exception {
        JSONObject shown = new JSONObject();
        for (String key : new String[]{"number", "plate", "make", "model", "color"}) shown.put(key, unit.get(key));
        return new JSONObject().put("unit", shown).put("operator", unit.getJSONObject("operator"));
    }

    /** A trip as a passenger sees it: no passenger token. */
    private static JSONObject visible(JSONObject unit, JSONObject trip) throws Exception {
        return new JSONObject().put("id", trip.getString("id")).put("closed", trip.optBoolean("closed")).put("snapshot", trip.getJSONObject("snapshot")).put("public_identity", identity(unit));
    }
}
