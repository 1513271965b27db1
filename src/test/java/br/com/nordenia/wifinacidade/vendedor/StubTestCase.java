package br.com.nordenia.wifinacidade.vendedor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import br.com.nordenia.wifinacidade.vendedor.dao.Preferences;
import br.com.nordenia.wifinacidade.vendedor.util.Environment;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.VendorServer;

/**
 * Starts the replacement server (stubs/) on 127.0.0.1 and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTestCase {

    static final String VENDOR_CPF = "52998224725";
    static final String VENDOR_PASSWORD = "senha123";
    static final String CLIENT_CPF = "12345678909";
    static final String CLIENT_CODE = "CLI12345";

    protected VendorServer server;

    @Before
    public void startServer() throws Exception {
        Environment.clear();
        server = new VendorServer(0, Paths.get("stubs/seed.txt"));
        server.start();
        System.setProperty("vendedor.web_service_url", server.webServiceUrl());
        System.setProperty("vendedor.hotspot_url", server.hotspotUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void login() {
        Preferences.storeUserInformation(RuntimeEnvironment.getApplication(), VENDOR_CPF, VENDOR_PASSWORD);
    }

    /**
     * Runs the main looper (and the clock, for animations) until the condition holds; 10 s at most.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    static RechargeActivity openRecharge() {
        RechargeActivity activity = Robolectric.setupActivity(RechargeActivity.class);
        waitFor(() -> activity.findViewById(R.id.txv_balance).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.spn_plan).isEnabled()
                && activity.findViewById(R.id.btn_pay_bill).isEnabled());
        return activity;
    }

    static String snackText(Activity activity) {
        TextView view = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return view != null ? view.getText().toString() : null;
    }

    static void waitForSnack(Activity activity, String text) {
        waitFor(() -> text.equals(snackText(activity)));
    }
}
