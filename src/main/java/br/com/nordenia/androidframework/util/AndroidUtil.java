package br.com.nordenia.androidframework.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import br.com.nordenia.androidframework.app.App;

public final class AndroidUtil {

    private static final String LOG_TAG = "AndroidFramework";

    public static String getDeviceId() {
        return Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static Spanned fromHtml(String html, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, flags);
        }
        return Html.fromHtml(html);
    }

    /**
     * The string resource, formatted with args, read as HTML.
     */
    public static Spanned fromHtml(int resId, int flags, Object... args) {
        Context context = App.getContext();
        return fromHtml(args.length == 0 ? context.getString(resId) : context.getString(resId, args), flags);
    }

    /**
     * Starts an intent that another app answers; with none installed it is only logged.
     */
    public static void startImplicitIntent(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.e(LOG_TAG, "No activity for " + intent, ex);
        }
    }

    public static void browseIn(Context context, String url) {
        startImplicitIntent(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static String getAppVersionName() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionName : "";
    }

    public static int getAppVersionCode() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionCode : 0;
    }

    private static PackageInfo getPackageInfo() {
        Context context = App.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(LOG_TAG, "Package not found", ex);
            return null;
        }
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
