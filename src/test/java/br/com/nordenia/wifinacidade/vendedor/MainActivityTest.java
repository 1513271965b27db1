/*
 * Drives MainActivity and AboutActivity end to end under Robolectric against the stub server from
 * StubTestCase: login validation, the recharge list built from local and server rows, selling,
 * canceling inside and after the allowed window, the About links, logout, sharing and the URL
 * built by Common.goTo. Most tests log in first and then poll with waitFor, since server answers
 * and list binding arrive on later looper turns. row reads a row's bound views and returns null
 * until that row is laid out, which lets those polls wait on it.
 */
package br.com.nordenia.wifinacidade.vendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.com.nordenia.wifinacidade.vendedor.adapter.RechargeAdapter;
import br.com.nordenia.wifinacidade.vendedor.dao.Preferences;
import br.com.nordenia.wifinacidade.vendedor.dao.RechargeDao;
import br.com.nordenia.wifinacidade.vendedor.domain.Recharge;
import br.com.nordenia.wifinacidade.vendedor.util.Common;
import br.com.nordenia.wifinacidade.vendedor.util.Environment;

import com.google.android.material.textfield.TextInputLayout;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen's jobs, run through MainActivity and About against the replacement server.
 */
public class MainActivityTest extends StubTestCase {

    private final Context context = RuntimeEnvironment.getApplication();

    private static RechargeAdapter adapter(Activity activity) {
        return (RechargeAdapter) ((RecyclerView) activity.findViewById(R.id.rcv_recharges)).getAdapter();
    }

    private static View row(Activity activity, int position, int id) {
        RecyclerView.ViewHolder holder = ((RecyclerView) activity.findViewById(R.id.rcv_recharges))
                .findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView.findViewById(id) : null;
    }

    private MainActivity openList(int rows) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Waits until the adapter holds the expected count and the first row is bound, so callers
        // can read rows at once.
        waitFor(() -> adapter(activity).getItemCount() == rows && row(activity, 0, R.id.txv_id) != null);
        return activity;
    }

    @Test
    public void loginMarksFieldsShowsServerMessageThenStoresAndLists() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        EditText cpf = activity.findViewById(R.id.edt_cpf);
        EditText password = activity.findViewById(R.id.edt_password);
        TextInputLayout cpfInput = activity.findViewById(R.id.input_cpf);
        TextInputLayout passwordInput = activity.findViewById(R.id.input_password);

        // This number is rejected by the CPF check before any request is made; next, a valid CPF
        // with an empty password is flagged as required.
        cpf.setText("52998224700");
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(context.getString(R.string.wcv_error_invalid_cpf), cpfInput.getError());

        cpf.setText(VENDOR_CPF);
        activity.findViewById(R.id.btn_login).performClick();
        assertNull(cpfInput.getError());
        assertEquals(context.getString(R.string.wcv_error_field_required), passwordInput.getError());

        password.setText("errada");
        activity.findViewById(R.id.btn_login).performClick();
        // The wrong password reaches the server, whose message is shown as is, and nothing is
        // stored.
        waitForSnack(activity, "Senha incorreta.");
        assertNull(Preferences.getCPF(context));

        password.setText(VENDOR_PASSWORD);
        activity.findViewById(R.id.btn_login).performClick();
        // A successful login stores the CPF, hides the login form, shows the fab and loads the one
        // server row.
        waitFor(() -> adapter(activity).getItemCount() == 1);
        assertEquals(VENDOR_CPF, Preferences.getCPF(context));
        assertEquals(View.GONE, activity.findViewById(R.id.view_login).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_recharge).getVisibility());
    }

    @Test
    public void listShowsLocalAndServerRowsOnceNewestFirstTakesANewRechargeAndHidesTheFabOnScroll() {
        login();
        RechargeDao dao = (RechargeDao) new RechargeDao().open();
        // Local row 7 has status 2 and local row 100 has status 3; the server also has row 100,
        // which must replace the local copy rather than add a third row.
        dao.insert(recharge(7L, "2026-12-10 10:00:00", 2));
        dao.insert(recharge(100L, "2026-12-10 10:00:00", 3));
        dao.close();

        MainActivity activity = openList(2);
        // Row 100 ends up with the server's status 2 and user, and the local-only row 7 stays
        // first.
        waitFor(() -> adapter(activity).getItem(1).getStatus() == 2);
        assertEquals(7L, (long) adapter(activity).getItem(0).getId());
        assertEquals("Joao Lima", adapter(activity).getItem(1).getUser());

        View fab = activity.findViewById(R.id.fab_recharge);
        fab.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RechargeActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(Common.RC_RECHARGE, started.requestCode);
        Recharge sold = sell();
        // The activity's result is delivered by hand; the sold recharge must go to the top, making
        // three rows.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(RechargeActivity.EXTRA_RECHARGE, sold));
        assertEquals(sold.getId(), adapter(activity).getItem(0).getId());
        assertEquals(3, adapter(activity).getItemCount());

        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) fab.getLayoutParams()).getBehavior();
        // A downward scroll of 10 passed to the fab's CoordinatorLayout behavior must hide the fab
        // as INVISIBLE.
        behavior.onNestedScroll((CoordinatorLayout) fab.getParent(), fab, activity.findViewById(R.id.rcv_recharges),
                0, 10, 0, 0, ViewCompat.TYPE_TOUCH);
        waitFor(() -> fab.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void cancelInsideTheWindowShowsCanceledAndGivesTheValueBack() {
        login();
        sell();
        // A sale takes 5.00 off the 200.00 balance; the cancel must give it back.
        assertEquals("195.00", server.getBalance());
        MainActivity activity = openList(2);
        // The new row's icon and the expired row's are tinted apart, so they share no drawable state.
        assertNotSame(((ImageView) row(activity, 0, R.id.imv_cancel_recharge)).getDrawable().getConstantState(),
                ((ImageView) row(activity, 1, R.id.imv_cancel_recharge)).getDrawable().getConstantState());

        row(activity, 0, R.id.imv_cancel_recharge).performClick();
        // The canceling flag is set at the click, before the server answers; afterwards the icon
        // stays disabled, the loading view is gone and the status reads Cancelada.
        assertTrue(adapter(activity).getItem(0).isCanceling());
        waitFor(() -> !row(activity, 0, R.id.imv_cancel_recharge).isEnabled());
        assertEquals(View.GONE, row(activity, 0, R.id.view_cancel_loading).getVisibility());
        assertEquals("Cancelada", ((TextView) row(activity, 0, R.id.txv_status)).getText().toString());
        assertEquals(Common.STATUS_CANCELED, adapter(activity).getItem(0).getStatus());
        assertEquals("200.00", server.getBalance());
    }

    @Test
    public void expiredRechargeAsksForCancelAndOpensWhatsApp() {
        login();
        MainActivity activity = openList(1);

        // Row 0 here is the server's old row, past the cancel window, so a click opens a reason
        // dialog instead of canceling.
        row(activity, 0, R.id.imv_cancel_recharge).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_reason)).setText("Plano errado");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitForSnack(activity, "Solicitação registrada.");
        // Once the request is registered, the app opens a VIEW intent whose query carries a phone
        // number and a text with the recharge id, the client name and, after a blank line, the
        // typed reason.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri uri = view.getData();
        assertEquals("5585999990000", uri.getQueryParameter("phone"));
        assertEquals("Solicito o cancelamento da recarga 100 de Joao Lima.\n\nPlano errado", uri.getQueryParameter("text"));
    }

    @Test
    public void aboutShowsVersionAndStartsItsLinks() {
        login();
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("Versão 1.0 (1)", ((TextView) activity.findViewById(R.id.txv_version)).getText().toString());

        activity.findViewById(R.id.txv_website).performClick();
        assertEquals(context.getString(R.string.wcv_link_website_wifi), shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.imv_logo_nordenia).performClick();
        assertEquals(context.getString(R.string.wcv_link_website_nordenia), shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.txv_rate).performClick();
        assertEquals("market://details?id=" + context.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.txv_support).performClick();
        // Support wraps the email intent in a chooser, so the SENDTO intent sits in EXTRA_INTENT;
        // its text includes the vendor's CPF.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals(context.getString(R.string.wcv_email_support), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("CPF: " + VENDOR_CPF));
    }

    @Test
    public void logoutIsOfferedOnlyWithCpfAndClearsEverything() {
        AboutActivity anonymous = Robolectric.setupActivity(AboutActivity.class);
        // Idling lets the toolbar menu be built before the test checks that logout is absent
        // without a stored CPF.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((Toolbar) anonymous.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_logout));

        login();
        sell();
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        // The logout item shows up on a later looper turn, so the test waits for it.
        waitFor(() -> ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_logout) != null);
        shadowOf(activity).clickMenuItem(R.id.action_logout);

        // Logout clears the stored CPF and every local recharge, including the one just sold, then
        // restarts MainActivity on its login form.
        assertNull(Preferences.getCPF(context));
        RechargeDao dao = (RechargeDao) new RechargeDao().open();
        assertTrue(dao.getFromLocal().isEmpty());
        dao.close();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity login = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.view_login).getVisibility());
    }

    @Test
    public void shareSendsTheShareTexts() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Sharing needs no login; the subject and text are the share strings.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(context.getString(R.string.wcv_share_title), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(context.getString(R.string.wcv_share_msg), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToAppendsTheClientData() {
        login();
        // Environment's ip and mac are set directly, so the values in the URL are known in
        // advance.
        Environment.ip = "10.1.2.3";
        Environment.mac = "AA:BB:CC:DD:EE:FF";
        Common.goTo(context, "https://www.vendor-portal.example/page", "");
        // goTo appends cliente, cpf, ip_user and mac as query parameters and URL-encodes each
        // value, so each colon of the MAC becomes %3A.
        assertEquals("https://www.vendor-portal.example/page?cliente=app_client&cpf=" + VENDOR_CPF
                        + "&ip_user=10.1.2.3&mac=AA%3ABB%3ACC%3ADD%3AEE%3AFF",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }
}
