/*
 * "Mis viajes": the trips saved with the account, newest first as the server sent them. Choosing
 * one shows its whole route on the finished-trip map and offers a PNG receipt (the trip's lines
 * and that map), shared through the FileProvider of receipt_paths.
 */
package mx.dalteno.cliente;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mx.dalteno.common.Vault;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TripHistoryActivity extends Activity {
    private LinearLayout root; private JSONArray trips = new JSONArray(); private JSONObject chosen; private PassengerMap map;

    @Override public void onCreate(Bundle state){
        super.onCreate(state);
        try{String raw=new Vault(this,"dalteno-client-v1").read(); JSONArray saved=raw==null?null:new JSONObject(raw).optJSONArray("trips"); if(saved!=null)trips=saved;}catch(Exception ignored){}
        list();
    }
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
    private TextView text(String value,int size){TextView view=new TextView(this);view.setText(value);view.setTextSize(size);view.setTextColor(0xFF30252A);view.setPadding(0,dp(5),0,dp(9));return view;}
    private GradientDrawable background(int color,int radius){GradientDrawable shape=new GradientDrawable();shape.setColor(color);shape.setCornerRadius(dp(radius));return shape;}
    private String value(JSONObject object,String key){return object==null||object.isNull(key)||object.optString(key).trim().isEmpty()?"Sin dato registrado":object.optString(key);}

    /** The receipt's and the list's lines for one trip. */
    private String[] lines(JSONObject trip){
        JSONObject snapshot=trip.optJSONObject("snapshot"); if(snapshot==null)snapshot=new JSONObject(); JSONObject identity=trip.optJSONObject("public_identity"); if(identity==null)identity=new JSONObject();
        JSONObject unit=identity.optJSONObject("unit"), operator=identity.optJSONObject("operator"); long duration=snapshot.optLong("duration");
        return new String[]{new SimpleDateFormat("dd/MM/yyyy HH:mm",Locale.getDefault()).format(new Date(snapshot.optLong("measured_at")))+" · "+(trip.optBoolean("closed")?"Finalizado":"En curso"),
            value(operator,"name")+" · Tarjetón "+value(operator,"badge"), "Unidad "+value(unit,"number")+" · Placas "+value(unit,"plate"),
            String.format(Locale.US,"$ %.2f MXN · %.2f km · %02d:%02d:%02d",snapshot.optLong("amount_cents")/100.0,snapshot.optDouble("meters",0)/1000,duration/3600000,duration/60000%60,duration/1000%60)};
    }

    /** Rebuilds the screen: the chosen trip's map and receipt button, then every trip. */
    private void list(){
        LinearLayout shell=new LinearLayout(this); shell.setOrientation(LinearLayout.VERTICAL); shell.setBackgroundColor(0xFFF7F3EB); shell.setFitsSystemWindows(true);
        root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(18),dp(12),dp(18),dp(12));
        TextView title=text("Mis viajes",25); title.setTextColor(0xFF621132); title.setTypeface(null,Typeface.BOLD); root.addView(title);
        if(chosen!=null){
            map=new PassengerMap(this); JSONObject snapshot=chosen.optJSONObject("snapshot"); map.overview(snapshot==null?null:snapshot.optJSONArray("route"),chosen.optBoolean("closed")); root.addView(map,new LinearLayout.LayoutParams(MATCH_PARENT,dp(240)));
            Button share=new Button(this); share.setText("Compartir recibo"); share.setAllCaps(false); share.setTextSize(18); share.setTextColor(0xFFFFFFFF); share.setMinHeight(dp(56)); share.setBackground(background(0xFF621132,16)); share.setOnClickListener(v->share());
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); params.setMargins(0,dp(10),0,dp(10)); root.addView(share,params);
        }
        if(trips.length()==0)root.addView(text("Aún no tienes viajes vinculados en este teléfono.",17));
        for(int i=0;i<trips.length();i++){JSONObject trip=trips.optJSONObject(i); if(trip==null)continue;
            TextView row=text(String.join("\n",lines(trip)),15); row.setPadding(dp(16),dp(10),dp(16),dp(10)); row.setBackground(background(trip==chosen?0xFFEFE4D2:0xFFFFFFFF,20));
            row.setOnClickListener(v->{chosen=trip; list();}); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); params.bottomMargin=dp(10); root.addView(row,params);}
        ScrollView scroll=new ScrollView(this); scroll.addView(root); shell.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); setContentView(shell);
    }

    /** A PNG with the trip's lines above the map at its export size, shared with ACTION_SEND. */
    private void share(){
        if(!map.isReady()){Toast.makeText(this,"Espera a que cargue el mapa",Toast.LENGTH_SHORT).show();return;}
        String[] lines=lines(chosen); Bitmap bitmap=Bitmap.createBitmap(591,130+lines.length*30+230,Bitmap.Config.ARGB_8888); Canvas canvas=new Canvas(bitmap); canvas.drawColor(0xFFFFFFFF);
        Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); paint.setColor(0xFF621132); paint.setTextSize(30); paint.setTypeface(Typeface.DEFAULT_BOLD); canvas.drawText("DALTENO · Recibo de viaje",30,55,paint);
        paint.setColor(0xFF30252A); paint.setTextSize(20); paint.setTypeface(Typeface.DEFAULT); for(int i=0;i<lines.length;i++)canvas.drawText(lines[i],30,100+i*30,paint);
        canvas.translate(30,100+lines.length*30); map.drawReceipt(canvas);
        try{File folder=new File(getCacheDir(),"recibos"); folder.mkdirs(); File file=new File(folder,"recibo-"+chosen.optString("id")+".png");
            try(FileOutputStream out=new FileOutputStream(file)){bitmap.compress(Bitmap.CompressFormat.PNG,100,out);}
            Uri uri=FileProvider.getUriForFile(this,"mx.dalteno.cliente.recibos",file);
            startActivity(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM,uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        }catch(Exception error){Toast.makeText(this,"No se pudo crear el recibo: "+error.getMessage(),Toast.LENGTH_LONG).show();}
    }
}
