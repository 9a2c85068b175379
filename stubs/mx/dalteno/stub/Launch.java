/*
 * Stand-in for a phone, for the README's start command: it starts the stand-in server with its
 * seed data, launches MainActivity under Robolectric (the property qr, when given, arrives as a
 * VIEW intent and its dialog is confirmed as the passenger would), lets the first refresh run and
 * prints the texts that the screen shows. Surefire runs it only when it is named; the tests use
 * its helpers to wait for the app's jobs and to read the screen.
 */
package mx.dalteno.stub;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mx.dalteno.cliente.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public final class Launch {
    @Test public void start() throws Exception {
        DaltenoServer server = DaltenoServer.start(0); System.setProperty("dalteno.api", server.url());
        try {
            String qr = System.getProperty("qr", "");
            MainActivity app = Robolectric.buildActivity(MainActivity.class, qr.isEmpty() ? new Intent() : new Intent(Intent.ACTION_VIEW, Uri.parse(qr))).setup().get();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("[diálogo] " + String.join(" | ", texts(dialog.getWindow().getDecorView())));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle(app);
            }
            poll(app);
            System.out.println("[pantalla]\n" + String.join("\n", texts(app.getWindow().getDecorView())));
        } finally { server.stop(); }
    }

    /** Runs the main looper until the activity's network job (MainActivity.work) has delivered. */
    public static void settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 1000; i++) { shadowOf(getMainLooper()).idle(); if (!(Boolean) ReflectionHelpers.getField(activity, "busy")) return; Thread.sleep(10); }
        throw new AssertionError("the app's job did not end");
    }

    /** Lets five seconds pass, so the poll runs, and waits for it. */
    public static void poll(Activity activity) throws InterruptedException { shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5)); settle(activity); }

    /** The texts of the shown text views and buttons, in screen order. */
    public static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return found;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return found;
    }
}
