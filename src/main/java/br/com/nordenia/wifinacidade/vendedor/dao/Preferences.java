/*
 * Wraps one private SharedPreferences file that holds the login CPF, the password and sync state.
 * The sync state is a server time difference and last-update markers for recharges and
 * transactions. The CPF and password are stored encrypted with TextCrypto, and the password is
 * stored as a SHA-512 hex digest, never as plain text. Sync-state accessors are package-private
 * for use by the dao classes; the credential and file accessors are public.
 */
package br.com.nordenia.wifinacidade.vendedor.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import br.com.nordenia.androidframework.util.TextCrypto;
import br.com.nordenia.wifinacidade.vendedor.util.Common;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public final class Preferences {

    private static final String APP_PREFS = "APP_PREFS";
    private static final String PREFS_CPF = "USER_CPF";
    private static final String PREFS_PASSWORD = "PASSWORD";
    private static final String PREFS_DIFF_TIMESTAMP_SERVER = "DIFF_TIMESTAMP_SERVER";
    private static final String PREFS_LAST_UPDATE_RECHARGE = "LAST_UPDATE_RECHARGE";
    private static final String PREFS_LAST_UPDATE_TRANSACTION = "LAST_UPDATE_TRANSACTION";

    /**
     * Returns null, or an empty string as stored, without decrypting. Any decryption error is
     * swallowed and also yields null.
     */
    public static String getCPF(Context context) {
        try {
            String cpf = getSharedPreferences(context).getString(PREFS_CPF, null);
            if (!TextUtils.isEmpty(cpf)) {
                return TextCrypto.decrypt(cpf);
            } else {
                return cpf;
            }
        } catch (Exception ignore) { }
        return null;
    }

    static long getDiffTimestampServer(Context context) {
        // Defaults to 0, meaning no difference from server time, when none has been stored.
        return getSharedPreferences(context).getLong(PREFS_DIFF_TIMESTAMP_SERVER, 0);
    }

    static void storeDiffTimestampServer(Context context, long diffTimestampServer) {
        getSharedPreferences(context).edit().putLong(PREFS_DIFF_TIMESTAMP_SERVER, diffTimestampServer).apply();
    }

    /**
     * Null means no recharge update marker has been stored yet.
     */
    static String getLastUpdateRecharge(Context context) {
        return getSharedPreferences(context).getString(PREFS_LAST_UPDATE_RECHARGE, null);
    }

    static void storeLastUpdateRecharge(Context context, String lastUpdateRecharge) {
        getSharedPreferences(context).edit().putString(PREFS_LAST_UPDATE_RECHARGE, lastUpdateRecharge).apply();
    }

    static String getLastUpdateTransaction(Context context) {
        return getSharedPreferences(context).getString(PREFS_LAST_UPDATE_TRANSACTION, null);
    }

    static void storeLastUpdateTransaction(Context context, String lastUpdateTransaction) {
        getSharedPreferences(context).edit().putString(PREFS_LAST_UPDATE_TRANSACTION, lastUpdateTransaction).apply();
    }

    /**
     * Returns the decrypted hex digest written by storeUserInformation, never the password typed
     * by the user. An empty stored value comes back as "", and a decryption error gives null.
     */
    static String getPassword(Context context) {
        try {
            String password = getSharedPreferences(context).getString(PREFS_PASSWORD, null);
            if (!TextUtils.isEmpty(password)) {
                return TextCrypto.decrypt(password);
            } else {
                return password;
            }
        } catch (Exception ignore) { }
        return null;
    }

    public static void storeUserInformation(Context context, String cpf, String password) {
        try {
            if (!TextUtils.isEmpty(password)) {
                // SHA-512 gives 64 bytes, which become 128 hex characters, and that text is what
                // gets encrypted.
                password = TextCrypto.encrypt(new String(Hex.encodeHex(DigestUtils.sha512(password))));
            } else {
                password = "";
            }

            // commit writes synchronously, unlike the apply calls above, so both values are on
            // disk when the method returns. Because the CPF is encrypted while the edit is built,
            // a failure there writes neither value.
            getSharedPreferences(context).edit()
                    .putString(PREFS_CPF, TextCrypto.encrypt(cpf))
                    .putString(PREFS_PASSWORD, password)
                    .commit();

        } catch (Exception error) {
            Log.d(Common.LOG_TAG_DEV, "Erro ao salvar dados de autenticacao", error);
        }

    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
    }
}
