/*
 * Stand-in for androidx.fragment.app.FragmentActivity, which zxing-android-embedded's
 * IntentIntegrator names in one method. A JVM's verifier loads it before IntentIntegrator loads
 * (a phone's does not), so the tests and the start command need the class to exist; the app
 * never uses it.
 */
package androidx.fragment.app;

public class FragmentActivity extends android.app.Activity {}
