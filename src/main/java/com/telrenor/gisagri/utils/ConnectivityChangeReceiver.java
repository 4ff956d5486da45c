package com.telrenor.gisagri.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telrenor.gisagri.GISagriMobileActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.sync.BaseSync;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe para monitorar a conexão da internet e informar aos listeners
 * registrados
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

    /**
     * This may stay null; every use below checks for null first.
     */
    public ConnectivityChangeListener connectivityChangeListener;
    /**
     * Each receiver keeps its own list, so an observer goes with the receiver that it registered.
     * Nothing in this class removes an observer once added.
     */
    private List<IInternetChecker> observers = new ArrayList<>();
    private AlertDialog alertDialog;

    public void setConnectivityChangeListener(
            ConnectivityChangeListener connectivityChangeListener) {

        this.connectivityChangeListener = connectivityChangeListener;
    }

    /**
     * Método para adicionar a classe como uma notificação de mudança de estado
     * na conexão
     *
     * @param observer observador a ser registrado
     */
    private void attach(IInternetChecker observer) {
        // onReceive attaches the activity on every broadcast, so this check keeps each observer in
        // the list once.
        if (observer != null && observers.contains(observer) == false) {
            observers.add(observer);
        }

    }

    /**
     * Método usado para disparar mudanças de estado na conexão
     */
    private void notifyObservers(Boolean hasInternet) {
        // Observers get true only when there is a connection and offline mode is off, whatever the
        // network type.
        Boolean b = (hasInternet && !PreferenceManager.isOfflineMode());
        for (IInternetChecker activity : observers) {
            activity.statusInternetChanged(b);
        }
    }

    /**
     * Registra a activity como observadora, verifica a conexão e dispara a sincronização
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // These casts need a context that is an Activity implementing IInternetChecker. Otherwise
        // they throw ClassCastException.
        Activity activity = (Activity) context;
        attach((IInternetChecker) activity);
        // On mobile data this call may already start a sync. wasSyncCalled is read only after it.
        Boolean hasInternet = getConnectivityStatus(context);

        if (!BaseSync.wasSyncCalled()) {
            // No sync is started from here when a sync center is configured.
            if (hasInternet && !PreferenceManager.isOfflineMode() && !PreferenceManager.hasSyncCenter()) {
                BaseSync.sync(context);
            }
        }
        // Observers are told only after any sync has been started.
        notifyObservers(hasInternet);
    }

    /**
     * Retorna o estado da conexão (desconectado/offline, wifi ou dados móveis)
     *
     * @param context contexto usado para acessar o serviço de conectividade
     * @return true se há conexão utilizável e false caso contrário
     */
    public Boolean getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        Boolean b = false;
        // The dialog from an earlier change is closed first, so this receiver shows at most one at
        // a time.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        // getType=0 -> Móvel&&isConnected -> Manipular dados móveis
        // getType=1 -> WiFi -> Enviar sincronização e Coleta

        if (activeNetwork == null) {
            // desconectado
            // Dialog de Avisos
            b = false;
            // Both connected branches below set this flag, so the warning appears when a
            // connection is lost after one was seen.
            if (GISagriMobileActivity.MSG_LOST_CONNECTION == true) {
                PreferenceManager.askForMobileConnection = true;
                alertDialog = DialogUtils.showAlertDialogNotConnected(context, context.getString(R.string.txt_no_internet_ttl), context.getString(R.string.txt_no_internet_msg_conn));
            }
        } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            //conectado & limita dados móveis
            if (!PreferenceManager.isOfflineMode()) {
                PreferenceManager.setOfflineModeOnMobileConnection(false);
                if (!BaseSync.wasSyncCalled()) {
                    if (!PreferenceManager.hasSyncCenter())
                        BaseSync.sync(context);
                }
            } else {
                PreferenceManager.setOfflineModeOnMobileConnection(true);
                GISagriMobileActivity.MSG_LOST_CONNECTION = true;
            }

            if (connectivityChangeListener != null) {
                connectivityChangeListener
                        .onConnectivityChangeed(ConnectivityType.MOBILE);
            }
            GISagriMobileActivity.MSG_LOST_CONNECTION = true;
            // Mobile returns true even in offline mode, while Wi-Fi checks offline mode.
            // notifyObservers still applies offline mode before observers see it.
            b = true;

        } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            //conectado via wifi
            GISagriMobileActivity.MSG_LOST_CONNECTION = true;
            if (connectivityChangeListener != null) {
                connectivityChangeListener.onConnectivityChangeed(ConnectivityType.WIFI);
            }
            b = !PreferenceManager.isOfflineMode();
        }

        // Any other network type leaves the result false.
        return b;
    }


    /**
     * Verifica se o app está com conexão on-line válida e se o usuário ativou
     * o modo off-line através do switch
     *
     * @return true se há conexão e o modo off-line não está ativo
     */
    public static boolean isOnline() {
        // Both are needed: an active network and the offline switch turned off.
        return isConnectionEnable() && !PreferenceManager.isOfflineMode();
    }

    public static boolean isConnectionEnable() {
        ConnectivityManager cm = (ConnectivityManager) GISagriApplication
                .getAppContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // A network that is still connecting counts as enabled here.
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    public static int getConnectionType() {
        ConnectivityManager cm = (ConnectivityManager) GISagriApplication
                .getAppContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // This is -1 when there is no active network, otherwise a ConnectivityManager.TYPE_*
        // value.
        return activeNetwork == null ? -1 : activeNetwork.getType();
    }

    public interface ConnectivityChangeListener {
        void onConnectivityChangeed(ConnectivityType connectivityType);
    }

    /**
     * getConnectivityStatus only ever reports MOBILE or WIFI; OFFLINE is never sent from this
     * class.
     */
    public enum ConnectivityType {
        OFFLINE, MOBILE, WIFI
    }

    public enum MSG_CONEXAO_DADOS {
        OPERACAO,
        TELA,
        ONLINE,
        OFFLINE,
    }

}
