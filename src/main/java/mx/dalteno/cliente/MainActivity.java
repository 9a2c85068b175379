/*
 * Runs the passenger screen: it scans or receives a taxi QR code, links the passenger to a trip,
 * and shows that trip's fare, distance, time, route and operator details. The whole screen is
 * rebuilt by home() from the in-memory account JSON, which is loaded from the Vault at start and
 * replaced after each successful background job. Every network call goes through work(), which
 * runs one job at a time on a single worker thread and sends the result back to the main thread.
 * While the screen is visible, a five-second poll sends queued incident reports, pulls report
 * status and trips, and then redraws.
 */
package mx.dalteno.cliente;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import mx.dalteno.common.Api;
import mx.dalteno.common.IncidentQueue;
import mx.dalteno.common.UnitLink;
import mx.dalteno.common.Vault;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Main-thread handler used for the poll loop; onPause and onDestroy remove its callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so network jobs from work() run in submission order and never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Vault vault; private LinearLayout root; private TextView status;
    /**
     * busy is true while a work() job is in flight and blocks a second one. visible gates the
     * poll. account holds the session token, the trips array and status fields. selected is the id
     * of the trip shown on the card, and null means the first trip.
     */
    private boolean busy = false; private boolean visible = false; private JSONObject account = new JSONObject(); private String selected=null;
    // Refreshes every five seconds while the screen is visible and a session exists.
    private final Runnable poll = new Runnable(){public void run(){if(visible&&!busy&&account.has("token"))refresh();handler.postDelayed(this,5000);}};

    @Override public void onCreate(Bundle state){
        // FLAG_SECURE keeps the fare and operator details out of screenshots and the recent-apps
        // preview.
        super.onCreate(state); getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
        vault=new Vault(this,"dalteno-client-v1");
        // If the Vault cannot be read, account stays an empty JSONObject. The screen still builds,
        // with no session and no trips, and an alert asks the user to keep the app data.
        try{String raw=vault.read(); if(raw!=null)account=new JSONObject(raw);}
        catch(Exception e){new AlertDialog.Builder(this).setTitle("No se pudo abrir el acceso")
            .setMessage("Conserva los datos de la app y solicita soporte antes de reinstalar.").setPositiveButton("Cerrar",null).show();}
        home(); openIncoming(getIntent());
    }
    /**
     * The data is cleared before joining, so a later pass over the same Intent object finds no
     * data and does not join again.
     */
    private void openIncoming(Intent intent){ if(intent!=null&&Intent.ACTION_VIEW.equals(intent.getAction())&&intent.getData()!=null){String code=intent.getData().toString(); intent.setData(null); join(code);} }
    /**
     * setIntent makes getIntent() return the newest link instead of the one that first launched
     * the activity.
     */
    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent); setIntent(intent); openIncoming(intent);}

    /**
     * Posting poll starts the loop right away; poll then reposts itself every 5000 ms until
     * onPause removes it.
     */
    @Override protected void onResume(){super.onResume(); visible=true; handler.post(poll);}
    @Override protected void onPause(){visible=false; handler.removeCallbacks(poll); super.onPause();}
    /**
     * removeCallbacksAndMessages(null) drops the poll and any other pending message, and
     * shutdownNow interrupts a running job. work() checks isFinishing() before it delivers a
     * result.
     */
    @Override protected void onDestroy(){handler.removeCallbacksAndMessages(null); worker.shutdownNow(); super.onDestroy();}

    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);} 
    private TextView text(String value,int size){TextView view=new TextView(this);view.setText(value);view.setTextSize(size);view.setTextColor(0xFF30252A);view.setPadding(0,dp(5),0,dp(9));return view;}
    private void button(String label,int color,Runnable action){Button button=new Button(this);button.setText(label);button.setAllCaps(false);button.setTextSize(18);button.setTextColor(0xFFFFFFFF);
        button.setMinHeight(dp(56));GradientDrawable shape=new GradientDrawable();shape.setColor(color);shape.setCornerRadius(dp(16));button.setBackground(shape);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);params.bottomMargin=dp(10);root.addView(button,params);button.setOnClickListener(v->action.run());}
    private void info(String title,String value){new AlertDialog.Builder(this).setTitle(title).setMessage(value).setPositiveButton("Cerrar",null).show();}
    private GradientDrawable background(int color,int radius){GradientDrawable shape=new GradientDrawable();shape.setColor(color);shape.setCornerRadius(dp(radius));return shape;}
    /**
     * Returns null when there are no trips or admission_status is "pending". Otherwise it returns
     * the first trip whose id equals selected, or simply the first non-null trip when selected is
     * null. If selected matches no trip, it falls back to index 0.
     */
    private JSONObject currentTrip(){JSONArray trips=account.optJSONArray("trips");if(trips==null||trips.length()==0||"pending".equals(account.optString("admission_status")))return null;for(int i=0;i<trips.length();i++){JSONObject trip=trips.optJSONObject(i);if(trip!=null&&(selected==null||selected.equals(trip.optString("id"))))return trip;}return trips.optJSONObject(0);}

    /**
     * Builds the whole view tree from scratch and replaces the content view, so any change to
     * account or selected shows up only after another call here.
     */
    private void home(){
        LinearLayout shell=new LinearLayout(this); shell.setOrientation(LinearLayout.VERTICAL); shell.setBackgroundColor(0xFFF7F3EB); shell.setFitsSystemWindows(true);
        LinearLayout header=new LinearLayout(this); header.setPadding(dp(20),dp(12),dp(20),dp(8)); header.setGravity(Gravity.CENTER_VERTICAL);
        TextView brand=text("DALTENO",25); brand.setTextColor(0xFF621132); brand.setTypeface(null,Typeface.BOLD); header.addView(brand,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        TextView profile=text("PASAJERO",12); profile.setTextColor(0xFF90703C); header.addView(profile); shell.addView(header);
        root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(18),dp(4),dp(18),dp(12));
        ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); scroll.addView(root); shell.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        status=text("Escanea el QR fijo del taxi para ver tu viaje. Se requiere internet para recibir la lectura.",14); root.addView(status);
        // The placeholder text set just above is replaced at once by the account-derived status.
        status.setText(ClientState.status(account));
        JSONObject trip=currentTrip();
        // card() stores the shown trip's id in selected, so the next rebuild keeps showing the
        // same trip.
        if(trip!=null)card(trip);
        else{
            LinearLayout empty=new LinearLayout(this); empty.setOrientation(LinearLayout.VERTICAL); empty.setPadding(dp(18),dp(12),dp(18),dp(12)); empty.setBackground(background(0xFFFFFFFF,24));
            TextView title=text("Tu viaje, a la vista",22); title.setTypeface(null,Typeface.BOLD); empty.addView(title);
            TextView amount=text("$ —",40); amount.setTextColor(0xFF621132); empty.addView(amount);
            empty.addView(text("Escanea el QR del taxi para recibir la lectura.",17)); root.addView(empty);
            PassengerMap map=new PassengerMap(this); root.addView(map,new LinearLayout.LayoutParams(MATCH_PARENT,dp(200)));
        }
        TextView reportsLink=text("Consultar estado de mis reportes",14); reportsLink.setTextColor(0xFF621132); reportsLink.setMinHeight(dp(48)); reportsLink.setOnClickListener(v->showReports()); root.addView(reportsLink);
        if(account.has("token")){TextView logout=text("Cerrar sesión",14);logout.setMinHeight(dp(48));logout.setOnClickListener(v->logout());root.addView(logout);}

        LinearLayout dock=new LinearLayout(this);dock.setOrientation(LinearLayout.VERTICAL);dock.setPadding(dp(14),dp(8),dp(14),dp(12));dock.setBackgroundColor(0xFFF7F3EB);
        // In portrait a second row is created after the first two tiles, giving a 2×2 grid. In
        // landscape all four tiles share one row.
        boolean landscape=getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;
        LinearLayout top=new LinearLayout(this);dock.addView(top);
        // Panic is allowed only for a linked trip that is not closed; otherwise the user just gets
        // an explanation.
        tile(top,"!","Pánico",0xFFAD263F,()->{JSONObject active=currentTrip();if(active==null||active.optBoolean("closed"))info("Pánico","Vincula un viaje en curso para registrar una alerta. C5i no está conectado; este botón no solicita despacho de ayuda.");else panic(active.optString("id"));});
        // The scan result comes back through onActivityResult, where IntentIntegrator parses it
        // and passes it to join().
        tile(top,"▦","Escanear QR",0xFF621132,()->startActivityForResult(new Intent(this,QrScannerActivity.class),IntentIntegrator.REQUEST_CODE));
        if(!landscape){top=new LinearLayout(this);dock.addView(top);}
        tile(top,"≡","Mis viajes",0xFF65503B,this::history);
        tile(top,"✎","Reporte",0xFF621132,this::report); shell.addView(dock);
        setContentView(shell);
    }
    private void tile(LinearLayout row,String mark,String label,int color,Runnable action){Button button=new Button(this);button.setText(mark+"\n"+label);button.setContentDescription(label);button.setAllCaps(false);button.setTextSize(18);button.setTypeface(null,Typeface.BOLD);button.setTextColor(0xFFFFFFFF);button.setGravity(Gravity.CENTER);button.setBackground(background(color,20));button.setElevation(dp(2));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,dp(88),1);params.setMargins(dp(5),dp(5),dp(5),dp(5));row.addView(button,params);button.setOnClickListener(v->action.run());}

    private void card(JSONObject trip){
        // selected is set even when the card then returns early for a missing snapshot or
        // public_identity, and in that case nothing is added to the screen.
        selected=trip.optString("id"); JSONObject snapshot=trip.optJSONObject("snapshot"); JSONObject identity=trip.optJSONObject("public_identity"); if(snapshot==null||identity==null)return;
        // root is pointed at the white box for a while so the lines below add into the card. It is
        // restored to panel before the map is added.
        JSONObject unit=identity.optJSONObject("unit"); JSONObject operator=identity.optJSONObject("operator"); LinearLayout panel=root; LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(16),dp(10),dp(16),dp(10)); box.setBackground(background(0xFFFFFFFF,24)); root.addView(box); root=box;
        TextView operatorName=text(value(operator,"name"),21); operatorName.setTypeface(null,Typeface.BOLD); root.addView(operatorName); root.addView(text("Unidad "+value(unit,"number")+" · Placas "+value(unit,"plate"),15));
        TextView amountLabel=text(trip.optBoolean("closed")?"VIAJE FINALIZADO":"TU TAXÍMETRO · MXN",12); amountLabel.setTextColor(0xFF90703C); amountLabel.setGravity(Gravity.CENTER); root.addView(amountLabel);
        // amount_cents is a whole number of cents: 12345 becomes "$ 123.45". Locale.US fixes the
        // decimal point. Auto-size shrinks the text from 56 sp toward 28 sp so a large amount
        // stays on one line.
        TextView amount=text(String.format(Locale.US,"$ %.2f",snapshot.optLong("amount_cents")/100.0),56); amount.setGravity(Gravity.CENTER); amount.setTypeface(null,Typeface.BOLD); amount.setTextColor(0xFF621132); amount.setMaxLines(1); amount.setAutoSizeTextTypeUniformWithConfiguration(28,56,1,TypedValue.COMPLEX_UNIT_SP); root.addView(amount,new LinearLayout.LayoutParams(MATCH_PARENT,dp(70)));
        // meters 2500 prints "2.50 km". duration is in milliseconds, so 3723000 prints "01:02:03"
        // as hours, minutes within the hour, and seconds within the minute.
        TextView distance=text(String.format(Locale.US,"%.2f km     %02d:%02d:%02d",snapshot.optDouble("meters")/1000,snapshot.optLong("duration")/3600000,snapshot.optLong("duration")/60000%60,snapshot.optLong("duration")/1000%60),24);
        distance.setGravity(Gravity.CENTER); root.addView(distance);
        // age is how many milliseconds ago the reading was taken. When it is over 20000 and the
        // trip is still open, a line says the amount was kept from an older reading.
        long age=System.currentTimeMillis()-snapshot.optLong("measured_at");
        root.addView(text("Lectura del operador · "+new SimpleDateFormat("HH:mm:ss",Locale.getDefault()).format(new Date(snapshot.optLong("measured_at")))+(age>20000&&!trip.optBoolean("closed")?"\nSin actualización reciente; importe conservado":""),13));
        // Tightens the spacing of every line inside the card, replacing the padding that text()
        // gave each one.
        for(int i=0;i<box.getChildCount();i++)box.getChildAt(i).setPadding(0,0,0,dp(2));
        root=panel; PassengerMap map=new PassengerMap(this); map.show(snapshot.optJSONArray("route")); LinearLayout.LayoutParams mapParams=new LinearLayout.LayoutParams(MATCH_PARENT,dp(220)); mapParams.topMargin=dp(12); root.addView(map,mapParams);
        TextView unitDetails=text("Tu unidad\n"+value(unit,"make")+" · "+value(unit,"model")+"\nColor: "+value(unit,"color")+"\nTarjetón: "+value(operator,"badge"),16); unitDetails.setPadding(dp(18),dp(18),dp(18),dp(18)); root.addView(unitDetails);
    }

    private void showReports(){
        // The dialog shows the locally stored summary first. "Actualizar" fetches the server
        // report list, acks each row by id into the local queue, and on success reopens this
        // dialog with the new summary. Without a token it only explains that a linked trip is
        // needed.
        try(IncidentQueue ledger=new IncidentQueue(this)){new AlertDialog.Builder(this).setTitle("Mis reportes · Seguimiento").setMessage(ledger.summary()).setNegativeButton("Cerrar",null).setPositiveButton("Actualizar",(dialog,choice)->{if(!account.has("token")){info("Sin conexión","Vincula tu viaje para consultar el seguimiento.");return;}work(()->{JSONObject serverReports=Api.call(account.getString("token"),"client/reports",null);try(IncidentQueue queue=new IncidentQueue(this)){JSONArray rows=serverReports.getJSONArray("reports");for(int i=0;i<rows.length();i++){JSONObject row=rows.getJSONObject(i);queue.ack(row.getString("id"),row);}}return serverReports;}, r->showReports());}).show();}
    }

    private void report(){
        JSONObject trip=currentTrip(); if(trip==null){info("Reporte","Escanea el QR y vincula un viaje para enviar un reporte.");return;}
        LinearLayout form=new LinearLayout(this);form.setOrientation(LinearLayout.VERTICAL);form.setPadding(dp(20),dp(8),dp(20),dp(8));
        // The spinner's positions line up with the codes used when saving: Queja is complaint,
        // Sugerencia is suggestion, Felicitación is compliment.
        Spinner kind=new Spinner(this);kind.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"Queja","Sugerencia","Felicitación"}));form.addView(kind);
        EditText detail=new EditText(this);detail.setHint("Cuéntanos qué ocurrió");detail.setMinLines(3);detail.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});form.addView(detail);
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Reporte de mi viaje").setMessage("Adjuntaremos la unidad, el operador y el viaje. Recibirás un folio cuando DALTENO confirme la recepción.").setView(form).setNegativeButton("Cancelar",null).setPositiveButton("Enviar reporte",null).create();dialog.show();
        // The click listener is replaced after show() so an empty description keeps the dialog
        // open with an error. The report is always stored locally first. If another job is
        // running, it waits for the next refresh. Otherwise every queued payload, not only the new
        // one, is sent and acked, and the receipt whose id matches this report is kept. When none
        // matches, an empty object yields no case_folio and the "guardado" message.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(submitClick->{String value=detail.getText().toString().trim();if(value.isEmpty()){detail.setError("Escribe una descripción");return;}try(IncidentQueue ledger=new IncidentQueue(this)){String incidentId=ledger.add(new String[]{"complaint","suggestion","compliment"}[kind.getSelectedItemPosition()],trip.optString("id"),value,null,null);dialog.dismiss();if(busy){info("Reporte guardado","Se enviará en la próxima actualización. Consulta Mis reportes para ver su folio.");return;}work(()->{try(IncidentQueue queue=new IncidentQueue(this)){JSONArray rows=queue.local();JSONObject mine=null;for(int i=0;i<rows.length();i++){JSONObject payload=rows.getJSONObject(i).getJSONObject("payload");JSONObject receipt=Api.call(account.getString("token"),"client/incidents",payload);queue.ack(payload.getString("id"),receipt);if(incidentId.equals(payload.getString("id")))mine=receipt;}return mine==null?new JSONObject():mine;}},r->{if(r.optString("case_folio").isEmpty())info("Reporte guardado","Consulta Mis reportes para confirmar su envío y obtener el folio.");else info("Reporte recibido",IncidentQueue.receiptText(r)+"\n\nConsulta Mis reportes para dar seguimiento.");});}catch(Exception error){info("No se pudo guardar",error.getMessage());}});
    }
    /**
     * Returns the placeholder when the object is null, when the key is missing or JSON null, or
     * when the value is only whitespace.
     */
    private String value(JSONObject object,String key){return object==null||object.isNull(key)||object.optString(key).trim().isEmpty()?"Sin dato registrado":object.optString(key);}
    private void history(){startActivity(new Intent(this,TripHistoryActivity.class));}

    /**
     * Only one job at a time: a second call while busy shows a toast and the job is dropped. On
     * success, done runs on the main thread unless the activity is finishing. On failure done is
     * never called. Instead account is reloaded from the Vault, link_error is stored with the
     * exception message, and the status line shows the error. The screen is not rebuilt.
     */
    private void work(Callable<JSONObject> job,Consumer<JSONObject> done){if(busy){Toast.makeText(this,"Espera a que termine la conexión",Toast.LENGTH_SHORT).show();return;}busy=true;worker.execute(()->{try{JSONObject result=job.call();runOnUiThread(()->{busy=false;if(!isFinishing())done.accept(result);});}catch(Exception error){runOnUiThread(()->{busy=false;try{String raw=vault.read();if(raw!=null)account=new JSONObject(raw);}catch(Exception ignored){}try{account.put("link_error",error.getMessage());vault.save(account.toString());}catch(Exception ignored){}if(status!=null)status.setText("Sin actualizar: "+error.getMessage()+". Se conservan los últimos datos; no se ha confirmado ninguna alerta nueva.");});}});}

    private void join(String code){
        // Codes accepted by UnitLink get a three-way dialog. "Inspección" opens the same link with
        // the unit page path swapped for the inspection page. "Ver mi viaje" asks UnitAdmission
        // for admission and then redraws with selected cleared.
        if(UnitLink.accepts(code)){new AlertDialog.Builder(this).setTitle("Ver mi viaje").setMessage("Si el taxista ya inició el viaje, podrás vincularte y ver su lectura. Solo se admite un pasajero por viaje.").setNegativeButton("Cancelar",null).setNeutralButton("Inspección",(dialog,choice)->startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(code.replace("/dalteno-unidad.html","/dalteno-inspeccion.html"))))).setPositiveButton("Ver mi viaje",(dialog,choice)->work(()->UnitAdmission.request(account,vault,code),r->{account=r;selected=null;home();status.setText(UnitAdmission.message(account));})).show();return;}
        // Any other code must pass Api.qrCode. If it throws, the exception message is shown and
        // nothing is linked.
        final String value;try{value=Api.qrCode(code);}catch(Exception error){info("QR no válido",error.getMessage());return;}
        // Works on a copy of account, so the screen keeps the old data until the job succeeds. A
        // newly registered token is saved to the Vault before the join call. If the join or the
        // trip fetch then fails, the failure path in work() reloads the Vault and still keeps that
        // token.
        new AlertDialog.Builder(this).setTitle("Vincular este viaje").setMessage("Podrás ver el importe y la ficha del operador y unidad. El historial queda asociado a este acceso en tu teléfono.").setNegativeButton("Cancelar",null).setPositiveButton("Vincular",(dialog,choice)->work(()->{JSONObject next=new JSONObject(account.toString());if(!next.has("token")){JSONObject reg=Api.call(null,"client/register",new JSONObject());next.put("token",reg.getString("token"));vault.save(next.toString());}Api.call(next.getString("token"),"client/join",new JSONObject().put("code",value));next.put("trips",Api.call(next.getString("token"),"client/trips",null).getJSONArray("trips"));vault.save(next.toString());return next;},r->{account=r;selected=null;home();status.setText("Viaje vinculado. Actualización automática mientras esta pantalla esté abierta.");})).show();
    }
    /**
     * Order within the job: send every locally queued incident and ack it with the server receipt,
     * then ack each server report by id, then fetch trips and save. Any exception stops the
     * remaining steps and takes the failure path in work(). On success the scroll offset is read
     * before home() replaces the views and is restored in a post, after layout. admission_trip
     * selects that trip once and is then removed from account, so later refreshes keep the user's
     * own selection.
     */
    private void refresh(){work(()->{JSONObject next=new JSONObject(account.toString());String token=next.getString("token");UnitAdmission.refresh(next);try(IncidentQueue ledger=new IncidentQueue(this)){JSONArray rows=ledger.local();for(int i=0;i<rows.length();i++){JSONObject payload=rows.getJSONObject(i).getJSONObject("payload");ledger.ack(payload.getString("id"),Api.call(token,"client/incidents",payload));}JSONObject serverReports=Api.call(token,"client/reports",null);JSONArray reports=serverReports.getJSONArray("reports");for(int i=0;i<reports.length();i++){JSONObject report=reports.getJSONObject(i);ledger.ack(report.getString("id"),report);}}next.put("trips",Api.call(token,"client/trips",null).getJSONArray("trips"));vault.save(next.toString());return next;},r->{int previousScroll=((ScrollView)root.getParent()).getScrollY();account=r;if(account.has("admission_trip")){selected=account.optString("admission_trip",selected);account.remove("admission_trip");}home();((ScrollView)root.getParent()).post(()->((ScrollView)root.getParent()).scrollTo(0,previousScroll));status.setText(ClientState.status(account));});}
    /**
     * The alert is only written to the local queue here. The refresh that follows, when no job is
     * running, is what sends it with the other queued reports.
     */
    private void panic(String trip){new AlertDialog.Builder(this).setTitle("Botón de pánico").setMessage("C5i aún no está conectado. Se registrará el incidente en DALTENO; no se solicitará despacho de ayuda.").setNegativeButton("Cancelar",null).setPositiveButton("Registrar alerta",(dialog,choice)->{try(IncidentQueue ledger=new IncidentQueue(this)){ledger.add("panic",trip,"Alerta del pasajero",null,null);info("Alerta guardada","Guardada en este teléfono. Revisa Estado de mis reportes para confirmar recepción en DALTENO. No enviada a C5i.");if(!busy)refresh();}catch(Exception error){info("No se pudo guardar",error.getMessage());}}).show();}
    /**
     * Logout is refused while any locally queued report has no confirmed receipt. The Vault and
     * account are cleared only after the server logout call succeeds; on failure the session
     * stays.
     */
    private void logout(){try(IncidentQueue ledger=new IncidentQueue(this)){if(ledger.hasLocal()){info("Reportes sin recepción confirmada","Conserva esta sesión y conecta a internet para enviar los reportes antes de cerrar sesión.");return;}}new AlertDialog.Builder(this).setTitle("Cerrar sesión").setMessage("Este acceso se revocará. En esta primera fase no hay recuperación de historial en otro acceso. ¿Deseas continuar?").setNegativeButton("Conservar sesión",null).setPositiveButton("Cerrar sesión",(dialog,choice)->work(()->Api.call(account.getString("token"),"client/logout",new JSONObject()),r->{vault.clear();account=new JSONObject();selected=null;home();})).show();}

    /**
     * A null result means the return was not a scan, so the superclass handles it. Null contents,
     * as from a cancelled scan, do nothing.
     */
    @Override protected void onActivityResult(int request,int code,Intent data){IntentResult result=IntentIntegrator.parseActivityResult(request,code,data);if(result!=null){if(result.getContents()!=null)join(result.getContents());}else super.onActivityResult(request,code,data);}
}
