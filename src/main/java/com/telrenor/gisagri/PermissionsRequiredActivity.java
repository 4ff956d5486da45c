/*
 * Keeps the user on this screen until the five listed runtime permissions are granted, then closes
 * with RESULT_OK. The button either shows the system permission dialog or, when any permission
 * would show a rationale, opens the app's settings page. In the settings case a background task
 * keeps checking hasPermissions and finishes the activity once all are granted. That task lives in
 * a single shared field, which is cancelled on destroy and before a new one starts. The back key
 * only shows an alert. The static checkPermissions can be called by other code without an
 * activity.
 */
package com.telrenor.gisagri;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.Toast;

import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.GISagriApplication;

public class PermissionsRequiredActivity  extends AppCompatActivity {

    /**
     * Request code that onRequestPermissionsResult matches to recognise its own request.
     */
    private static final int REQUEST_PERMISSIONS = 101;

    /**
     * The single polling task started after opening settings, or null when none is running.
     */
    private AsyncTask<Void, Integer, Void> threadCheckRequestPermission;

    /**
     * Every one of these must be granted for hasPermissions to return true; only the first is
     * checked for the toast in onRequestPermissionsResult.
     */
    private static String[] permissions = new String[] {
            // Permissão para usar a camera
            Manifest.permission.CAMERA,
            // Permissão para obter as contas do celular
            Manifest.permission.GET_ACCOUNTS,
            // Permissão de acesso a localização do usuario
            Manifest.permission.ACCESS_FINE_LOCATION,
            // Permissão de escrita no armazenamento do celular
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            // Permissão de leitura do estado do telefone
            Manifest.permission.READ_PHONE_STATE};

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        this.setContentView(R.layout.activity_permissions_required);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        this.findViewById(R.id.permissions_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                PermissionsRequiredActivity.this.requireAuthorizePermissions();
            }
        });
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissionsList, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS: {
                // Only the first result, for CAMERA, is checked. An empty array, as when the
                // request is interrupted, also shows the toast.
                if(grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(this, getString(R.string.request_permissions_error_message), Toast.LENGTH_SHORT).show();
                }
                // A permission denied with do-not-ask-again asks for no rationale, and its dialog
                // is denied at once: only the app settings can grant it.
                if (!checkPermissions() && canShowRequestPermissionDialog()) {
                    startAppDetailsActivity();
                    break;
                }

                // Reached when all permissions are granted or when at least one would show a
                // rationale; in both cases the screen closes with RESULT_OK, so checkPermissions
                // tells the caller which one happened.
                finishActivity();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The back key never closes this screen; it only explains why the permissions are needed.
        DialogUtils.showAlertDialog(this, this.getString(R.string.request_permissions_title), this.getString(R.string.request_permissions_msg_back));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The waiting task ends with this screen.
        if (this.threadCheckRequestPermission != null) {
            // cancel(true) sets the flag that ends the polling loop, and a cancelled AsyncTask
            // skips onPostExecute, so finishActivity is not called after destruction.
            this.threadCheckRequestPermission.cancel(true);
        }
    }

    private void finishActivity() {
        // Every exit through finishActivity reports RESULT_OK, whether or not all permissions were
        // granted.
        this.setResult(RESULT_OK);
        this.finish();
    }

    public static boolean checkPermissions() {
        // Below API 23 permissions are granted at install time, so no runtime check is needed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : hasPermissions();
    }

    private static boolean hasPermissions() {
        // Runs a logical AND over all permissions and stops at the first missing one. It uses the
        // application context, so it works with no activity at hand.
        boolean hasPermission = true;
        for(String permission : permissions){
            hasPermission = (hasPermission && (ContextCompat.checkSelfPermission(GISagriApplication.getAppContext(), permission) == PackageManager.PERMISSION_GRANTED));
            if(!hasPermission){
                break;
            }
        }
        return hasPermission;
    }

    public void requireAuthorizePermissions() {
        if(!checkPermissions()){
            // If the user denied CAMERA once without choosing not to be asked again, its rationale
            // flag is true. canShowRequestPermissionDialog then returns false, and the settings
            // page opens instead of the dialog.
            boolean shouldShowRequestPermissionRationale = canShowRequestPermissionDialog();
            if(shouldShowRequestPermissionRationale){
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
            } else {
                this.startAppDetailsActivity();
            }
        }
    }

    private boolean canShowRequestPermissionDialog() {
        // True only when no listed permission asks for a rationale, as on a first run before any
        // request.
        boolean showDialogPermissions = true;
        for(String permission : permissions){
            showDialogPermissions = (showDialogPermissions && (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)));
            if(!showDialogPermissions){
                break;
            }
        }
        return showDialogPermissions;
    }

    private void startAppDetailsActivity() {
        // Cancels an earlier poll so that only one task watches the permissions at a time.
        if(this.threadCheckRequestPermission != null){
            this.threadCheckRequestPermission.cancel(true);
            this.threadCheckRequestPermission = null;
        }

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + GISagriApplication.getAppContext().getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The settings page opens in its own task, leaves no history entry and stays out of
        // recents, so returning from it lands back on the app.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        startActivity(intent);

        // Polling starts right after settings opens, so this screen finishes as soon as the last
        // permission is granted, even while settings is still showing.
        this.startThreadToWaitingForPermission();
    }

    private void startThreadToWaitingForPermission() {
        // The loop polls without any pause and ends when every permission is granted or the task
        // is cancelled, or at once below API 23.
        this.threadCheckRequestPermission = new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Aguarda até que o usuário conceda as permissões nas configurações
                while(!isCancelled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionsRequiredActivity.hasPermissions());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Only reached when the loop ends without cancellation, that is, when every
                // permission was granted or on API below 23.
                PermissionsRequiredActivity.this.finishActivity();
            }
        };

        // Runs on a background thread, so the busy loop does not block the UI thread while the
        // user is in settings.
        this.threadCheckRequestPermission.execute();
    }
}
