package br.com.nordenia.wifinacidade.vendedor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import br.com.nordenia.androidframework.dao.WebServiceTask;
import br.com.nordenia.wifinacidade.vendedor.dao.Preferences;
import br.com.nordenia.wifinacidade.vendedor.dao.WCWebService;
import br.com.nordenia.wifinacidade.vendedor.domain.Recharge;
import br.com.nordenia.wifinacidade.vendedor.util.Common;
import br.com.nordenia.wifinacidade.vendedor.util.Environment;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    /**
     * Also lets a shown snackbar time out: Material's static SnackbarManager would otherwise keep it
     * current, and the next test's snackbar, queued behind it and held only weakly, could be
     * garbage-collected before it shows.
     */
    @After
    public void stopServer() {
        server.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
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

    /** A recharge row as the DAO stores it; only id, date and status differ between tests. */
    static Recharge recharge(long id, String date, int status) {
        Recharge recharge = new Recharge();
        recharge.setId(id);
        recharge.setDate(date);
        recharge.setStatus(status);
        recharge.setUser("Cliente");
        recharge.setAmount("5.00");
        recharge.setPlan("Diario");
        return recharge;
    }

    static RechargeActivity openRecharge() {
        RechargeActivity activity = Robolectric.setupActivity(RechargeActivity.class);
        waitFor(() -> activity.findViewById(R.id.txv_balance).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.spn_plan).isEnabled()
                && activity.findViewById(R.id.btn_pay_bill).isEnabled());
        return activity;
    }

    /** Sells plan 1 to the client through the app's service, as RechargeActivity does. */
    static Recharge sell() {
        Bundle args = new Bundle();
        args.putString("cpf", CLIENT_CPF);
        args.putLong("id_plan", 1);
        List<Message> sold = new ArrayList<>();
        WebServiceTask.start(RuntimeEnvironment.getApplication(), Common.ACTION_RECHARGE, new WCWebService(), sold::add, args);
        waitFor(() -> !sold.isEmpty());
        return sold.get(0).getData().getParcelable("item");
    }

    static String snackText(Activity activity) {
        TextView view = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return view != null ? view.getText().toString() : null;
    }

    static void waitForSnack(Activity activity, String text) {
        waitFor(() -> text.equals(snackText(activity)));
    }
}
