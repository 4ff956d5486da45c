/*
 * Reads device facts from the Android framework as plain strings: a Google account email found
 * through AccountManager, the SDK level, and a manufacturer, product and model label.
 */
package com.telrenor.gisagri.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Build;
import android.util.Patterns;

import java.util.regex.Pattern;

public class AndroidUtils {

    /**
     * Obtém o email ou retorna string vazia.
     *
     * @return String email ou String vazia
     */
    static public String getPrimaryEmail() {

        String possibleEmail = null;

        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(GISagriApplication.getAppContext()).getAccounts();

        // Keeps the first account whose name matches Patterns.EMAIL_ADDRESS and whose type is
        // "com.google"; when none matches, the method returns "" rather than null.
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                String emailcommon_intervalo = account.type;
                if (emailcommon_intervalo.equals("com.google")) {
                    possibleEmail = account.name;
                    break;
                }
            }
        }

        if (possibleEmail == null)
            possibleEmail = "";

        return possibleEmail;
    }

    static public String getAndroidVersion() {
        // Concatenation turns the int SDK level into text, e.g. 30 becomes "30".
        return Build.VERSION.SDK_INT + "";
    }

    static public String getDeviceInfo() {

        String deviceInfo = Build.MANUFACTURER + " " + Build.PRODUCT + " (" + Build.MODEL + ")";

        return deviceInfo;
    }

}
