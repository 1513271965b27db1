/*
 * Shows an About screen with the app version and tappable website, support, rate and company-logo
 * views, each routed through onClick to a helper. The helpers build browser, store or email
 * intents and hand them to AndroidUtil. The options menu gets a logout item only when Preferences
 * holds a CPF, and that item calls Common.disconnect. The up arrow finishes the activity.
 */
package br.com.nordenia.wifinacidade.vendedor;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.nordenia.androidframework.util.AndroidUtil;
import br.com.nordenia.wifinacidade.vendedor.dao.Preferences;
import br.com.nordenia.wifinacidade.vendedor.util.Common;
import br.com.nordenia.wifinacidade.vendedor.util.Environment;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wcv_activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        View view = findViewById(R.id.view_info_content);
        TextView txvVersion = view.findViewById(R.id.txv_version);
        // The version name and version code fill the placeholders of wcv_app_version, in that
        // order.
        txvVersion.setText(getString(R.string.wcv_app_version, AndroidUtil.getAppVersionName(),
                AndroidUtil.getAppVersionCode()));
        view.findViewById(R.id.txv_website).setOnClickListener(this);
        view.findViewById(R.id.txv_support).setOnClickListener(this);
        view.findViewById(R.id.txv_rate).setOnClickListener(this);

        findViewById(R.id.imv_logo_nordenia).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Clicks from views not listed here are ignored.
        switch (view.getId()) {
            case R.id.txv_support:
                sendEmail();
                break;
            case R.id.txv_website:
                goSite();
                break;
            case R.id.txv_rate:
                rateApp();
                break;
            case R.id.imv_logo_nordenia:
                goNordeniaSite();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // TextUtils.isEmpty treats null and "" alike, so with no stored CPF the default menu is
        // used and there is no logout item.
        String cpf = Preferences.getCPF(this);

        if (!TextUtils.isEmpty(cpf)) {
            getMenuInflater().inflate(R.menu.wcv_menu_about, menu);
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Handles the up arrow enabled in onCreate by closing this screen.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_logout:
                Common.disconnect(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void rateApp() {
        Uri uri = Uri.parse("market://details?id=" + this.getApplicationContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        AndroidUtil.startImplicitIntent(this, goToMarket);
    }

    private void goSite() {
        AndroidUtil.browseIn(this, getString(R.string.wcv_link_website_wifi));
    }

    private void goNordeniaSite() {
        AndroidUtil.browseIn(this, getString(R.string.wcv_link_website_nordenia));
    }

    private void sendEmail() {
        String[] to = {getString(R.string.wcv_email_support)};
        String cpf = Preferences.getCPF(this);

        // Arguments are positional, so their order must match the placeholders in wcv_email_body.
        // A null Environment.ip is sent as an empty string.
        String body = getString(R.string.wcv_email_body,
                cpf,
                Environment.ip == null ? "" : Environment.ip,
                Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT,
                Build.MODEL,
                Build.PRODUCT,
                AndroidUtil.getAppVersionName(),
                AndroidUtil.getAppVersionCode());

        Intent email = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare "mailto:" restricts handlers to email apps, and the recipient
        // comes from EXTRA_EMAIL.
        email.setData(Uri.parse("mailto:"));
        email.putExtra(Intent.EXTRA_EMAIL, to);
        email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.wcv_app_name));
        email.putExtra(Intent.EXTRA_TEXT, body);

        // Wrapped in a chooser so the user picks the email app each time.
        Intent goEmail = Intent.createChooser(email, getString(R.string.wcv_email_action));

        AndroidUtil.startImplicitIntent(this, goEmail);
    }
}
