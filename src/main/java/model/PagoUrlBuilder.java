package model;

import android.content.Context;

import com.psapp_g2.R;

import app.session.AppSession;

/** Direccion del servicio de pagos en el host de la API. */
public class PagoUrlBuilder {
    private final Context context;

    public PagoUrlBuilder(Context context) {
        this.context = context;
    }

    public String getUrlBase() {
        return "https://" + AppSession.appConfig.getHost() + context.getString(R.string.ruta_generica) + "Pagos/PagoBono";
    }
}
