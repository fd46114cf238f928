package com.alralia.gestores;

import android.content.Context;
import android.content.SharedPreferences;

import app.session.AppSession;

import com.psapp_g2.R;

import network.HttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Registra en la API del centro el token de notificaciones push de la persona conectada.
 */
public class NotificacionesFireBase {
    private final Context context;

    public NotificacionesFireBase(Context context) {
        this.context = context;
    }

    // Envia el token en segundo plano; cuando el servidor contesta OK se guarda en
    // "tokenFireBase"+idPersona para no volver a enviarlo.
    public void sendToken(String token) {
        final int idPersona = AppSession.currentUser.getId();
        final int idInstalacion = AppSession.installationId;
        new Thread(() -> {
            try {
                String url = "https://" + AppSession.appConfig.getHost() + context.getString(R.string.ruta_generica)
                        + "Notificaciones/RegistrarToken?idInstalacion=" + idInstalacion
                        + "&idPersona=" + idPersona
                        + "&token=" + URLEncoder.encode(token, "UTF-8")
                        + "&secretKey=" + new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, context).getSecretKey(idInstalacion);
                String result = HttpClient.get(url);
                if (result != null && result.trim().equals("OK")) {
                    SharedPreferences.Editor editor = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit();
                    editor.putString("tokenFireBase" + idPersona, token);
                    editor.apply();
                }
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }).start();
    }
}
