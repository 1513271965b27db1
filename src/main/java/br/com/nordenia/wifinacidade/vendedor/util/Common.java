/*
 * Gathers app-wide constants and helpers: CPF check-digit validation, a share intent, opening a
 * web page with the user's CPF and network details, logging out, a connectivity test, colored
 * Snackbars and date parsing. goTo and isConnected read Environment's static fields, and
 * disconnect wipes preferences and the database before returning to MainActivity.
 */
package br.com.nordenia.wifinacidade.vendedor.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import br.com.nordenia.androidframework.util.AndroidUtil;
import br.com.nordenia.androidframework.util.Util;
import br.com.nordenia.wifinacidade.vendedor.MainActivity;
import br.com.nordenia.wifinacidade.vendedor.R;
import br.com.nordenia.wifinacidade.vendedor.dao.DbOpenHelper;
import br.com.nordenia.wifinacidade.vendedor.dao.Preferences;

import com.google.android.material.snackbar.Snackbar;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;

@SuppressWarnings("WeakerAccess")
public final class Common {

    // LOG TAGS
    public static final String LOG_TAG = "WIFINACIDADE";
    public static final String LOG_TAG_DEV = "DEV";

    /**
     * Recharge.getStatusName switches on this value alongside the literal codes 2, 3 and 6.
     */
    public static final int STATUS_CANCELED = 4;

    public static final String TYPE_TRANSACTION_RECHARGE = "recarga";
    public static final String TYPE_TRANSACTION_CANCELED = "recarga_cancelada";
    public static final String TYPE_TRANSACTION_PAYMENT = "pagamento";

    // RESULT CODES
    public static final int RC_RECHARGE = 1;

    // ACTIONS
    public static final int ACTION_AUTHENTICATE = 1;
    public static final int ACTION_UPDATE_ENVIRONMENT = 2;
    public static final int ACTION_UPDATE_BALANCE = 3;
    public static final int ACTION_LIST_PLANS = 4;
    public static final int ACTION_RECHARGE = 5;
    public static final int ACTION_LIST_RECHARGE = 6;
    public static final int ACTION_CANCEL_RECHARGE = 7;
    public static final int ACTION_LIST_TRANSACTION = 8;
    public static final int ACTION_CONSULT_CODE = 9;
    public static final int ACTION_REQUEST_CANCEL_RECHARGE = 10;
    public static final int ACTION_CHECK_PAY_BILL = 11;
    public static final int ACTION_GET_BILL = 12;
    public static final int ACTION_PAY_BILL = 13;

    // TYPE MESSAGES
    public static final int TYPE_MSG_DEFAULT = 0;
    /**
     * getSnackMessage colors these two types; TYPE_MSG_DEFAULT, like any other unmatched value,
     * keeps the Snackbar's own background.
     */
    public static final int TYPE_MSG_SUCCESS = 1;
    public static final int TYPE_MSG_ERROR = 2;

    /**
     * Returns true when the CPF is invalid. A null or empty value, or any length other than 11,
     * gives true at once. Otherwise it computes two check digits from the first nine and compares
     * them as text with the last two. Example: for 12345678909, d1 is 210 with remainder 1, so the
     * first digit is 0. d2 is 255 with remainder 2, so the second digit is 9. The result 09
     * matches, so it returns false.
     */
    public static boolean isNotValidCPF(String cpf) {

        if (!TextUtils.isEmpty(cpf) && cpf.length() == 11) {
            int d1, d2;
            int digito1, digito2, resto;
            int digitoCPF;
            String nDigResult;

            d1 = d2 = 0;
            digito1 = digito2 = resto = 0;

            // nCount runs from 1 to 9 and reads the digit at index nCount-1, so d1 weighs the
            // first nine digits from 10 down to 2 and d2 from 11 down to 3.
            for (int nCount = 1; nCount < cpf.length() - 1; nCount++) {
                // A non-digit among the first nine characters makes Integer.valueOf throw
                // NumberFormatException, which is not caught here.
                digitoCPF = Integer.valueOf(cpf.substring(nCount - 1, nCount));

                //multiplique a ultima casa por 2 a seguinte por 3 a seguinte por 4 e assim por diante.
                d1 = d1 + (11 - nCount) * digitoCPF;

                // para o segundo digito repita o procedimento incluindo o primeiro digito calculado no passo anterior.
                d2 = d2 + (12 - nCount) * digitoCPF;
            }
            //Primeiro resto da divisão por 11.
            resto = (d1 % 11);

            //Se o resto for 0 ou 1 então 0 senão 11 - resto.
            if (resto < 2) {
                digito1 = 0;
            } else {
                digito1 = 11 - resto;
            }

            d2 += 2 * digito1;

            //Segundo resto.
            resto = (d2 % 11);

            //Se o resto for 0 ou 1 então 0 senão 11 - resto
            if (resto < 2) {
                digito2 = 0;
            } else {
                digito2 = 11 - resto;
            }

            //Digito verificador do CPF que está sendo validado.
            String nDigVerific = cpf.substring(cpf.length() - 2);

            //Concatenando o primeiro resto com o segundo.
            nDigResult = String.valueOf(digito1) + String.valueOf(digito2);

            //comparar o digito verificador do cpf com o primeiro resto + o segundo resto.
            return !nDigVerific.equals(nDigResult);
        }
        return true;

    }

    public static void share(Context ctx) {
        Intent it = new Intent(Intent.ACTION_SEND);

        // Before API 21 this uses the task-reset flag; from API 21 it uses
        // FLAG_ACTIVITY_NEW_DOCUMENT, which replaced it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        } else {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }
        it.setType("text/plain");
        it.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.wcv_share_title));
        it.putExtra(Intent.EXTRA_TEXT, ctx.getString(R.string.wcv_share_msg));
        AndroidUtil.startImplicitIntent(ctx, it);
    }

    public static void goTo(Context ctx, String url, String cpf) {
        try {
            // basic info
            url += "?cliente=app_client";
            if (TextUtils.isEmpty(cpf)) {
                cpf = Preferences.getCPF(ctx);
            }
            if (!TextUtils.isEmpty(cpf)) {
                url += "&cpf=" + cpf;
            }
            //other info
            if (Environment.ip != null) {
                url += "&ip_user=" + Environment.ip;
            }

            if (Environment.mac != null) {
                String macEncoded = URLEncoder.encode(Environment.mac, "UTF-8");
                url += "&mac=" + macEncoded;
            }
            AndroidUtil.browseIn(ctx, url);
        } catch (Exception e) {
            Log.e(LOG_TAG, "erro encode em Goto", e);
        }
    }

    /**
     * Removes dynamic shortcuts (only from API 25, where ShortcutManager exists), clears all
     * preferences and the database, then starts MainActivity.
     */
    public static void disconnect(Context ctx) {
        // remove all shortcuts
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager manager = ctx.getSystemService(ShortcutManager.class);
            if (manager != null) {
                manager.removeAllDynamicShortcuts();
            }
        }

        // clear session data
        Preferences.getSharedPreferences(ctx).edit().clear().commit();

        // clear database
        new DbOpenHelper().clear();

        // return to main activity
        ctx.startActivity(new Intent(ctx, MainActivity.class));
    }

    /**
     * Either AndroidUtil's connectivity check or a non-empty Environment ip is enough to return
     * true.
     */
    public static boolean isConnected() {
        return AndroidUtil.isConnected() || Environment.isWiFinaCidade();
    }

    /**
     * Returns the Snackbar unshown so callers can change it before calling show; showSnackMessage
     * shows it at once.
     */
    public static Snackbar getSnackMessage(View view, CharSequence msg, int type) {
        Snackbar snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(Color.WHITE);
        switch (type) {
            case TYPE_MSG_ERROR:
                snackbar.getView().setBackgroundColor(
                        ContextCompat.getColor(view.getContext(), R.color.wcvColorDanger));
                break;
            case TYPE_MSG_SUCCESS:
                snackbar.getView().setBackgroundColor(
                        ContextCompat.getColor(view.getContext(), R.color.wcvColorSuccess));
                break;
        }
        return snackbar;
    }

    public static void showSnackMessage(View view, CharSequence msg, int type) {
        getSnackMessage(view, msg, type).show();
    }

    /**
     * Parses a yyyy-MM-dd HH:mm:ss string in the device's default time zone to epoch milliseconds,
     * with a new formatter on each call.
     */
    public static long getTime(String dateTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Util.getBRLocale());
        try {
            return sdf.parse(dateTime).getTime();
        } catch (ParseException e) {
            Log.e(LOG_TAG, "error parsing date format", e);
        }

        // A parse failure gives 0, which callers cannot tell apart from the epoch itself.
        return 0L;
    }

}
