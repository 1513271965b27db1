/*
 * Sets the server properties before MainActivity is built, waits a fixed time, then prints the
 * hotspot values from Environment and every visible text. The optional login path waits for either
 * the filled list or a snackbar before printing again.
 */
package br.com.nordenia.wifinacidade.vendedor;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.nordenia.wifinacidade.vendedor.util.Environment;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.VendorServer;

/**
 * The app's start here: MainActivity under Robolectric, its host, against the server in stubs/
 * (started here unless -Dvendedor.web_service_url names one), printing what the screen shows.
 * With -Dvendedor.cpf and -Dvendedor.senha it logs in and prints the recharge list.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        if (System.getProperty("vendedor.web_service_url") == null) {
            // Port 0 takes any free port; the urls written to the properties come from the server,
            // so they carry the bound port.
            VendorServer server = new VendorServer(0, Paths.get("stubs/seed.txt"));
            server.start();
            System.setProperty("vendedor.web_service_url", server.webServiceUrl());
            System.setProperty("vendedor.hotspot_url", server.hotspotUrl());
        }
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        long until = System.currentTimeMillis() + 1500;
        // waitFor serves only as a 1.5 s pause here: its condition turns true once the deadline
        // passes.
        StubTestCase.waitFor(() -> System.currentTimeMillis() > until);
        System.out.println("== Hotspot: server " + Environment.server + ", mac " + Environment.mac + ", ip " + Environment.ip);
        print(activity.getWindow().getDecorView(), "");

        String cpf = System.getProperty("vendedor.cpf");
        if (cpf != null) {
            ((EditText) activity.findViewById(R.id.edt_cpf)).setText(cpf);
            ((EditText) activity.findViewById(R.id.edt_password)).setText(System.getProperty("vendedor.senha"));
            activity.findViewById(R.id.btn_login).performClick();
            SwipeRefreshLayout list = activity.findViewById(R.id.srl_refresh);
            // Ends on success, with the list shown and no longer refreshing, or on failure, when a
            // snackbar such as a login error appears.
            StubTestCase.waitFor(() -> (list.getVisibility() == View.VISIBLE && !list.isRefreshing())
                    || StubTestCase.snackText(activity) != null);
            // A RecyclerView only creates row views when it is laid out, so without this call the
            // rows would not be in the tree to print.
            activity.findViewById(R.id.rcv_recharges).layout(0, 0, 1080, 1920);
            System.out.println("== After login");
            print(activity.getWindow().getDecorView(), "");
        }
    }

    /**
     * Walks the tree depth first, indenting two spaces more per level, and skips an invisible or
     * gone view together with all its children. A TextView, including EditText and Button, prints
     * its text, or its hint when the text is empty. A filled password field prints "****", and
     * line breaks become spaces so each view takes one line.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (text.getTransformationMethod() instanceof PasswordTransformationMethod && text.getText().length() > 0) {
                shown = "****";
            }
            if (shown != null && shown.length() > 0) {
                System.out.println(indent + shown.toString().replace("\n", " "));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
