/*
 * The passenger's reports (complaints, suggestions, compliments and panic alerts) in a SQLite
 * ledger. A report is stored first and waits there until the server's receipt for its id arrives.
 */
package mx.dalteno.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IncidentQueue extends SQLiteOpenHelper {
    public IncidentQueue(Context context) { super(context, "dalteno-incidents.db", null, 1); }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE incident (id TEXT PRIMARY KEY, kind TEXT NOT NULL, payload TEXT, receipt TEXT, created INTEGER NOT NULL)");
    }
    @Override public void onUpgrade(SQLiteDatabase db, int from, int to) {}

    /** Stores a new report and returns its id; latitude and longitude go into the payload only when given. */
    public String add(String kind, String tripId, String detail, Double latitude, Double longitude) throws JSONException {
        String id = UUID.randomUUID().toString(); long now = System.currentTimeMillis();
        JSONObject payload = new JSONObject().put("id", id).put("kind", kind).put("trip_id", tripId).put("detail", detail).put("created_at", now);
        if (latitude != null) payload.put("lat", latitude);
        if (longitude != null) payload.put("lon", longitude);
        ContentValues row = new ContentValues(); row.put("id", id); row.put("kind", kind); row.put("payload", payload.toString()); row.put("created", now);
        getWritableDatabase().insertOrThrow("incident", null, row);
        return id;
    }

    /** The reports with no receipt yet, oldest first, each as {"payload": {...}}. */
    public JSONArray local() throws JSONException {
        JSONArray rows = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT payload FROM incident WHERE receipt IS NULL ORDER BY created, rowid", null)) {
            while (cursor.moveToNext()) rows.put(new JSONObject().put("payload", new JSONObject(cursor.getString(0))));
        }
        return rows;
    }

    /** Keeps the server's receipt for that id, also for a report this phone never stored. */
    public void ack(String id, JSONObject receipt) {
        ContentValues row = new ContentValues(); row.put("receipt", receipt.toString());
        if (getWritableDatabase().update("incident", row, "id = ?", new String[]{id}) > 0) return;
        row.put("id", id); row.put("kind", receipt.optString("kind")); row.put("created", System.currentTimeMillis());
        getWritableDatabase().insert("incident", null, row);
    }

    public boolean hasLocal() { try (Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM incident WHERE receipt IS NULL LIMIT 1", null)) { return cursor.moveToFirst(); } }

    /** One line a report: its kind, its folio or that it waits to be sent, and its status. */
    public String summary() {
        StringBuilder text = new StringBuilder();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT kind, receipt FROM incident ORDER BY created, rowid", null)) {
            while (cursor.moveToNext()) {
                if (text.length() > 0) text.append('\n');
                text.append(kindName(cursor.getString(0))).append(" · ");
                if (cursor.isNull(1)) { text.append("En espera de envío"); continue; }
                JSONObject receipt;
                try { receipt = new JSONObject(cursor.getString(1)); } catch (JSONException unreadable) { receipt = new JSONObject(); }
                text.append("Folio ").append(receipt.optString("case_folio", "sin folio")).append(" · ").append(receipt.optString("status", "sin estado"));
            }
        }
        return text.length() == 0 ? "Aún no has enviado reportes." : text.toString();
    }

    public static String receiptText(JSONObject receipt) { return "Folio: " + receipt.optString("case_folio") + "\nEstado: " + receipt.optString("status"); }

    private static String kindName(String kind) {
        switch (kind) {
            case "complaint": return "Queja";
            case "suggestion": return "Sugerencia";
            case "compliment": return "Felicitación";
            case "panic": return "Pánico";
            default: return "Reporte";
        }
    }
}
