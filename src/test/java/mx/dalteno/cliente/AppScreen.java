/*
 * What the screen tests share: the stand-in server on 127.0.0.1 for each test, and the taps a
 * passenger makes.
 */
package mx.dalteno.cliente;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.Predicate;

import mx.dalteno.common.Vault;
import mx.dalteno.stub.DaltenoServer;
import mx.dalteno.stub.Launch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public abstract class AppScreen {
    DaltenoServer server;

    @Before public void startServer() throws Exception { server = DaltenoServer.start(0); System.setProperty("dalteno.api", server.url()); }
    @After public void stopServer() { server.stop(); }

    /** MainActivity opened by a scanned text or link, as a VIEW intent. */
    static MainActivity open(String code) { return Robolectric.buildActivity(MainActivity.class, code == null ? new Intent() : new Intent(Intent.ACTION_VIEW, Uri.parse(code))).setup().get(); }

    /** Opens a taxi code and confirms "Vincular". */
    static MainActivity linked(String code) throws Exception { MainActivity app = open(code); press(AlertDialog.BUTTON_POSITIVE); Launch.settle(app); return app; }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }
    static void press(int button) { dialog().getButton(button).performClick(); org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); }
    static String title(AlertDialog dialog) { return org.robolectric.Shadows.shadowOf(dialog).getTitle().toString(); }
    static String screen(Activity activity) { return String.join("\n", Launch.texts(activity.getWindow().getDecorView())); }

    /** Taps the view whose label (content description or text) is given. */
    static void tap(Activity activity, String label) {
        View view = find(activity.getWindow().getDecorView(), v -> label.equals(String.valueOf(v.getContentDescription())) || v instanceof TextView && label.contentEquals(((TextView) v).getText()));
        assertNotNull(label, view); view.performClick();
    }
    /** The first view, in screen order, that is wanted. */
    static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) { View found = find(((ViewGroup) view).getChildAt(i), wanted); if (found != null) return found; }
        return null;
    }
    /** Runs the main looper until the map's loader has posted the catalog. */
    static void awaitReady(PassengerMap map) throws InterruptedException { for (int i = 0; i < 500 && !map.isReady(); i++) { Thread.sleep(10); org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); } }

    static String token() throws Exception { return new JSONObject(new Vault(RuntimeEnvironment.getApplication(), "dalteno-client-v1").read()).getString("token"); }
}
