/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.android.oauth.OAuthView: the
 * view that signs a user in to an ArcGIS portal with OAuth and hands back the credentials. The
 * stand-in cannot reach Esri's sign-in page, so it shows nothing and, once the main thread is
 * free, reports onError to its callback. The app then stays at the Basic licence level.
 */
package com.esri.android.oauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

public class OAuthView extends View {

    private final String portalUrl;

    private final String clientId;

    private final int expirationMinutes;

    private final CallbackListener<UserCredentials> callback;

    public OAuthView(Context context, String portalUrl, String clientId,
                     CallbackListener<UserCredentials> callback) {
        this(context, portalUrl, clientId, -1, callback);
    }

    public OAuthView(Context context, String portalUrl, String clientId, int expirationMinutes,
                     CallbackListener<UserCredentials> callback) {
        super(context);
        this.portalUrl = portalUrl;
        this.clientId = clientId;
        this.expirationMinutes = expirationMinutes;
        this.callback = callback;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    OAuthView.this.callback.onError(new Exception(
                            "OAuth sign-in to " + OAuthView.this.portalUrl + " is not available"));
                }
            });
        }
    }

    public String getPortalUrl() {
        return portalUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public int getExpirationMinutes() {
        return expirationMinutes;
    }
}
