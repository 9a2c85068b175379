/*
 * JSON over HTTP to the DALTENO server. The address is the system property dalteno.api, so runs
 * and tests can point the app at another server. Also reads the taxi codes that the QR carries.
 */
package mx.dalteno.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class Api {
    private static final Pattern TAXI_CODE = Pattern.compile("DALTENO:([A-Za-z0-9-]+)");
    private Api() {}

    /**
     * GET when body is null, else POST of body. A reply other than 2xx throws with the server's
     * "error" text; a network failure throws too.
     */
    public static JSONObject call(String token, String path, JSONObject body) throws Exception {
        int code; String reply;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("dalteno.api", "https://api.dalteno.mx/") + path).openConnection();
            connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            code = connection.getResponseCode();
            reply = read(code / 100 == 2 ? connection.getInputStream() : connection.getErrorStream());
            connection.disconnect();
        } catch (IOException error) { throw new Exception("Sin conexión con DALTENO", error); }
        JSONObject json = reply.trim().isEmpty() ? new JSONObject() : new JSONObject(reply);
        if (code / 100 != 2) throw new Exception(json.optString("error", "El servidor respondió " + code));
        return json;
    }

    private static String read(InputStream stream) throws IOException {
        if (stream == null) return "";
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** The taxi code of a "DALTENO:<code>" text, trimmed; anything else throws. */
    public static String qrCode(String code) throws Exception {
        Matcher match = TAXI_CODE.matcher(code == null ? "" : code.trim());
        if (!match.matches()) throw new Exception("Este código no es un QR de taxi DALTENO.");
        return match.group(1);
    }
}
