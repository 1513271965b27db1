/*
 * Drives the app's activities through Robolectric against the local server that StubTestCase
 * starts fresh for each test. Each test clicks or fills views, then polls with waitFor until the
 * background web-service task has answered and the UI has changed. It then checks the visible
 * text, the server's balance, the rows the DAOs stored, or the shared preferences. The expected
 * numbers, such as a starting balance of 200.00 and three plans, come from the seed file the
 * server reads.
 */
package br.com.nordenia.wifinacidade.vendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.nordenia.androidframework.dao.WebServiceTask;
import br.com.nordenia.androidframework.util.DateUtil;
import br.com.nordenia.wifinacidade.vendedor.adapter.TransactionAdapter;
import br.com.nordenia.wifinacidade.vendedor.dao.Preferences;
import br.com.nordenia.wifinacidade.vendedor.dao.RechargeDao;
import br.com.nordenia.wifinacidade.vendedor.dao.TransactionDao;
import br.com.nordenia.wifinacidade.vendedor.dao.WCWebService;
import br.com.nordenia.wifinacidade.vendedor.domain.Recharge;
import br.com.nordenia.wifinacidade.vendedor.domain.Transaction;
import br.com.nordenia.wifinacidade.vendedor.util.Common;
import br.com.nordenia.wifinacidade.vendedor.util.Environment;

import com.google.android.material.textfield.TextInputLayout;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stub.VendorServer;

/**
 * The web-service jobs run through the activities against the replacement server.
 */
public class WebServiceJobsTest extends StubTestCase {

    /**
     * The Robolectric application, used for string resources, preferences and starting
     * WebServiceTask jobs.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Casts the view to TextView, so an id that is missing or belongs to another view type fails
     * the test with an exception rather than an assertion.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startFillsEnvironmentFromKeyPageOrClearsIt() {
        Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> Environment.ip != null);
        assertEquals("hotspot-centro", Environment.server);
        assertEquals("02:00:7f:00:00:01", Environment.mac);
        assertEquals("127.0.0.1", Environment.ip);

        // With the server down, a second start must reset all three fields to null rather than
        // keep the values from the first start.
        server.stop();
        Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> Environment.ip == null && Environment.server == null && Environment.mac == null);
    }

    @Test
    public void rechargeByCpfSellsThePlanAndStoresTheRow() {
        login();
        RechargeActivity activity = openRecharge();
        // The header shows the seeded balance once the saldo request has returned, which
        // openRecharge already waited for.
        assertEquals("200.00", text(activity, R.id.txv_balance));
        Spinner plans = activity.findViewById(R.id.spn_plan);
        assertEquals(3, plans.getCount());
        assertEquals("Semanal - R$ 15.00", plans.getItemAtPosition(1).toString());

        EditText cpf = activity.findViewById(R.id.edt_cpf);
        // This CPF fails validation. The error is asserted right after the click without waiting,
        // so the check must run on the main thread before any request is sent.
        cpf.setText("12345678900");
        activity.findViewById(R.id.btn_confirm).performClick();
        assertEquals(context.getString(R.string.wcv_error_invalid_cpf),
                ((TextInputLayout) activity.findViewById(R.id.input_cpf)).getError());

        cpf.setText(CLIENT_CPF);
        // Position 1 is the Semanal plan at 15.00.
        plans.setSelection(1);
        activity.findViewById(R.id.btn_confirm).performClick();
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Recharge recharge = shadowOf(activity).getResultIntent().getParcelableExtra(RechargeActivity.EXTRA_RECHARGE);
        assertEquals("Maria Souza", recharge.getUser());
        assertEquals("Semanal", recharge.getPlan());
        // 200.00 minus the 15.00 plan leaves 185.00 on the server.
        assertEquals("185.00", server.getBalance());
        // The sold row must also be in the local database under the id the server returned.
        RechargeDao dao = (RechargeDao) new RechargeDao().open();
        assertEquals("Semanal", dao.findById(recharge.getId()).getPlan());
        dao.close();
    }

    @Test
    public void emptyPlanListLeavesConfirmOff() throws Exception {
        // The server is rebuilt from a copy of the seed without its plan lines. Only the
        // web-service URL is set again, because the new server binds another free port.
        server.stop();
        Path seed = Files.createTempFile("seed", ".txt");
        Files.write(seed, Files.readAllLines(Paths.get("stubs/seed.txt")).stream()
                .filter(line -> !line.startsWith("plan|")).collect(Collectors.toList()));
        server = new VendorServer(0, seed);
        server.start();
        System.setProperty("vendedor.web_service_url", server.webServiceUrl());
        login();
        // openRecharge is not used here, because it waits for an enabled plan spinner, which never
        // happens with no plans.
        RechargeActivity activity = Robolectric.setupActivity(RechargeActivity.class);
        List<Message> listed = new ArrayList<>();
        // The list-plans job is run once more by hand and its message passed to the activity.
        // Recording the message tells the test exactly when that result has been handled.
        WebServiceTask.start(context, Common.ACTION_LIST_PLANS, new WCWebService(), msg -> {
            activity.onFinish(msg);
            listed.add(msg);
        }, null);
        waitFor(() -> !listed.isEmpty());
        assertEquals(0, listed.get(0).getData().getParcelableArray("list").length);
        assertFalse(activity.findViewById(R.id.btn_confirm).isEnabled());
    }

    @Test
    public void billIsShownPaidAndTheNewBalanceComesBack() {
        login();
        RechargeActivity activity = openRecharge();
        ((EditText) activity.findViewById(R.id.edt_cpf)).setText(CLIENT_CPF);
        activity.findViewById(R.id.btn_pay_bill).performClick();

        // Robolectric only records the started intent, so BillActivity is built from it by hand
        // and its result handed back below.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CLIENT_CPF, started.intent.getStringExtra("cpf"));
        BillActivity bill = Robolectric.buildActivity(BillActivity.class, started.intent).setup().get();
        // 80.00 is the client's overdue bill as the server reports it.
        waitFor(() -> "80.00".equals(text(bill, R.id.txv_value)));
        assertEquals("Maria Souza", text(bill, R.id.txv_name));
        assertEquals("Roteador Wi-Fi", text(bill, R.id.txv_description));
        assertEquals("Saldo disponível: R$ 200.00", text(bill, R.id.txv_balance));

        bill.findViewById(R.id.btn_pay_bill).performClick();
        waitFor(bill::isFinishing);
        shadowOf(activity).receiveResult(started.intent, shadowOf(bill).getResultCode(), shadowOf(bill).getResultIntent());
        // 200.00 minus the 80.00 bill gives 120.00, both on screen and on the server.
        assertEquals("120.00", text(activity, R.id.txv_balance));
        assertEquals("120.00", server.getBalance());
    }

    @Test
    public void clientWithoutOpenBillClosesBillWithServerMessage() {
        login();
        RechargeActivity activity = openRecharge();
        ((EditText) activity.findViewById(R.id.edt_cpf)).setText("98765432100");
        activity.findViewById(R.id.btn_pay_bill).performClick();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        BillActivity bill = Robolectric.buildActivity(BillActivity.class, started.intent).setup().get();
        waitFor(bill::isFinishing);
        shadowOf(activity).receiveResult(started.intent, shadowOf(bill).getResultCode(), shadowOf(bill).getResultIntent());
        waitForSnack(activity, "O cliente não tem fatura vencida.");
    }

    @Test
    public void statementListsServerMonthThenLocalMonthsOnly() {
        login();
        // Each sale sells plan 1, so the balance goes 200.00, then 195.00, then 190.00.
        sell();
        // The statement's dates count whole seconds; the newest balance is read by date.
        long second = System.currentTimeMillis() / 1000;
        // Ensures the second sale gets a later second than the first.
        waitFor(() -> System.currentTimeMillis() / 1000 > second);
        sell();

        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -1);
        // A row dated the 10th of last month, written only to the local TransactionDao, which the
        // server never hears of.
        Transaction old = new Transaction();
        old.setId(500L);
        old.setDate(DateUtil.format(month.getTime(), "yyyy-MM") + "-10 10:00:00");
        old.setValue("50.00");
        old.setBalance("50.00");
        old.setType(Common.TYPE_TRANSACTION_PAYMENT);
        TransactionDao dao = (TransactionDao) new TransactionDao().open();
        dao.insert(old);
        dao.close();

        StatementActivity activity = Robolectric.setupActivity(StatementActivity.class);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.srl_refresh);
        TransactionAdapter adapter = (TransactionAdapter) ((RecyclerView) activity.findViewById(R.id.rcv_transactions)).getAdapter();
        waitFor(() -> !refresh.isRefreshing());
        // The current month holds only the two sales, newest first. So item 0 has balance 190.00,
        // item 1 has 195.00, and the header matches the newest.
        assertEquals(2, adapter.getItemCount());
        assertEquals(Common.TYPE_TRANSACTION_RECHARGE, adapter.getItens().get(0).getType());
        assertEquals("5.00", adapter.getItens().get(0).getRechargeAmount());
        assertEquals("190.00", adapter.getItens().get(0).getBalance());
        assertEquals("195.00", adapter.getItens().get(1).getBalance());
        assertEquals("190.00", text(activity, R.id.txv_balance));

        // With the server stopped, the previous month can only come from the local row inserted
        // above.
        server.stop();
        activity.findViewById(R.id.imv_btn_prev).performClick();
        waitFor(() -> !refresh.isRefreshing());
        assertTrue(adapter.getItens().contains(old));
        assertEquals(View.GONE, activity.findViewById(R.id.view_no_content).getVisibility());

        // Two steps forward from last month lands on next month, which has no rows, so the empty
        // view must show.
        activity.findViewById(R.id.imv_btn_next).performClick();
        activity.findViewById(R.id.imv_btn_next).performClick();
        waitFor(() -> !refresh.isRefreshing());
        assertEquals(0, adapter.getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_no_content).getVisibility());
    }

    @Test
    public void codeSeventyResyncsTheClockAndRetries() {
        login();
        // Three hours is 10,800,000 ms. The server checks each request's hash against its own
        // minute, so the app's first request gets code 70. The app must then read timestamp.php,
        // store the clock difference and retry for the balance to appear.
        server.clockOffset = 3 * 3600000L;
        RechargeActivity activity = openRecharge();
        assertEquals("200.00", text(activity, R.id.txv_balance));
        long diff = Preferences.getSharedPreferences(context).getLong("DIFF_TIMESTAMP_SERVER", 0);
        // timestamp.php has minute precision, so a tolerance of 120,000 ms (two minutes) is
        // allowed.
        assertTrue("diff " + diff, Math.abs(diff - server.clockOffset) < 120000);
    }

    @Test
    public void wrongStoredPasswordGetsTheServerRefusal() {
        // A stored password the server rejects with code 80, whose message must reach a snackbar.
        Preferences.storeUserInformation(context, VENDOR_CPF, "outra");
        Activity activity = Robolectric.setupActivity(RechargeActivity.class);
        waitForSnack(activity, "Vendedor não autorizado.");
    }

    @Test
    public void unknownClientCodeGetsTheServerMessage() {
        login();
        RechargeActivity activity = openRecharge();
        ((Spinner) activity.findViewById(R.id.spn_method)).setSelection(1);
        waitFor(() -> activity.findViewById(R.id.view_client_info).getVisibility() == View.VISIBLE);
        ((EditText) activity.findViewById(R.id.edt_code)).setText("ZZZ99999");
        // The unknown code is sent to the identity check, and its "not found" message is shown as
        // given.
        activity.findViewById(R.id.btn_consult).performClick();
        waitForSnack(activity, "Cliente não encontrado para o código informado.");
    }
}
