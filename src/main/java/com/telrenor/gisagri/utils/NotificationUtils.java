/*
 * Posts and cancels the app's status-bar notifications through the system NotificationManager. Two
 * ongoing notifications use fixed ids: an offline-mode one that opens the preferences screen, and
 * a basic-mode one shown while the stored ESRI license preference equals BASIC_TEMP.
 * checkNotificationForLicence reads that preference and either posts or cancels the basic-mode
 * notification, so it can be called repeatedly to keep the notification in step with the license.
 * The generic notify overloads add the default notification sound and post through the application
 * context, so they need no activity. Posting and cancelling must use the same id for a
 * notification to be removed.
 */
package com.telrenor.gisagri.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.telrenor.gisagri.EsriLoginActivity;
import com.telrenor.gisagri.PreferencesActivity;
import com.telrenor.gisagri.R;

/**
 * Notifications utility
 */
public class NotificationUtils {

    /**
     * Id under which the offline-mode notification is both posted and cancelled; it is
     * package-private, unlike the basic-mode id.
     */
    static int NOTIFICATION_OFFLINE_MODE = 1;

    /**
     * Id of the basic-mode notification; checkNotificationForLicence passes this same id to
     * cancel, so posting and removal agree.
     */
    public static int NOTIFICATION_BASIC_MODE = 2;

    private static int NOTIFICATION_AUTO_UPDATE = 1;

    private static NotificationCompat.Builder autoUpdateBuilder;


    /**
     * Always posts under id 0, so each call through this overload replaces the notification from
     * the previous such call.
     */
    public static void notify(NotificationCompat.Builder builder){
        notify(0, builder);
    }

    /**
     * Replaces any sound already set on the builder with the device's default notification sound,
     * then posts through the application-context manager. Reusing an id replaces the notification
     * already shown with that id.
     */
    public static void notify(int idNotification, NotificationCompat.Builder builder){
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(alarmSound);
        NotificationManager mNotifyMgr = getManager();
        mNotifyMgr.notify(idNotification, builder.build());
    }

    /**
     * Notification for offline mode - constant
     * @param context
     */
    public static void notifyOfflineMode(Activity context) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.gisagri_offline_png)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.gisagri_offline_png))
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(context.getString(R.string.txt_working_offline));

        // Tapping opens the preferences screen with an extra set to true, which that screen can
        // read to offer leaving offline mode.
        Intent resultIntent = new Intent(context, PreferencesActivity.class);
        resultIntent.putExtra("ASK_TO_DISABLE_OFFLINE_MODE", true);

        // FLAG_UPDATE_CURRENT makes an existing pending intent with request code 0 take this
        // intent's extras instead of keeping older ones.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Ongoing, so the user cannot swipe it away; it stays until
        // cancelNotificationForOfflineMode or cancel is called with its id.
        mBuilder.setOngoing(true);
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.notify(NOTIFICATION_OFFLINE_MODE, mBuilder.build());

    }

    private static void notifyBasicMode(Activity context) {

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.gisagri_new_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.gisagri_new_icon))
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(context.getString(R.string.agol_txt_atention_expired));

        mBuilder.setOngoing(true);

        // The login tap action is attached unless a sync center exists and the user is on first
        // access; in that case the notification still shows, but tapping it opens nothing.
        if(!(PreferenceManager.hasSyncCenter() && PreferenceManager.getInstance().isUserFirstAccess())) {
            Intent intent = new Intent(context, EsriLoginActivity.class);
            // NEW_TASK with CLEAR_TASK discards the current task, so the login screen starts as
            // the only activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

            mBuilder.setContentIntent(pendingIntent);
        }
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.notify(NOTIFICATION_BASIC_MODE, mBuilder.build());
    }

    private static NotificationManager getManager() {
        // Uses the application context, so callers without an activity can still post or cancel.
        return((NotificationManager) GISagriApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Cancel notification by id
     * @param idNotification
     */
    public static void cancel(int idNotification) {
        getManager().cancel(idNotification);
    }

    /**
     * Cancel notification for Offline mode - constant from this class
     * @param activity
     */
    public static void cancelNotificationForOfflineMode(Activity activity) {
        NotificationManager mNotifyMgr =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.cancel(NOTIFICATION_OFFLINE_MODE);
    }

    /**
     * Shows the basic mode notification for a temporary basic ESRI license, otherwise cancels it
     * @param activity
     */
    public static void checkNotificationForLicence(Activity activity) {

        // equals is called on the stored value, so that value must not be null. Any value other
        // than BASIC_TEMP removes the notification.
        if (PreferenceManager.getInstance().getGeneralPreferences("ESRILicense")
                .equals("BASIC_TEMP")) {

            notifyBasicMode(activity);
        } else {
            NotificationUtils.cancel(NotificationUtils.NOTIFICATION_BASIC_MODE);
        }
    }

}
