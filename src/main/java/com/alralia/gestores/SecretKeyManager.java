package com.alralia.gestores;

import android.content.Context;

import com.psapp_g2.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Genera la secretKey de las peticiones a la API: SHA-256 (hex en minúsculas) de
 * SECRET_KEY + fecha de hoy (yyyyMMdd, UTC) [+ id de la instalación para la clave de un centro].
 */
public class SecretKeyManager {

    public enum KeyScope { Generica, EspecificaCentro }

    private final KeyScope scope;
    private final Context context;

    public SecretKeyManager(KeyScope scope, Context context) {
        this.scope = scope;
        this.context = context;
    }

    public SecretKeyManager(Context context) {
        this(KeyScope.Generica, context);
    }

    // Clave genérica.
    public String getSecretKey() {
        return sha256(context.getString(R.string.SECRET_KEY) + today());
    }

    // Clave del centro en el ámbito EspecificaCentro; si no, la genérica.
    public String getSecretKey(int installationId) {
        if (scope != KeyScope.EspecificaCentro) {
            return getSecretKey();
        }
        return sha256(context.getString(R.string.SECRET_KEY) + today() + installationId);
    }

    private static String today() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String sha256(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
