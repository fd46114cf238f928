/*
 * Runs the zero-price purchase confirmed in ConfirmarCompraListener: doInBackground keeps
 * enviarPago's reply in resultado, which onPostExecute hands to procesarRespuestaPago.
 */
package com.alralia.activity;

import android.app.Activity;

import tasks.BackgroundTask;

class ComprarBonoTask extends BackgroundTask {
    String resultado;
    final ConfirmarCompraListener listener;

    ComprarBonoTask(ConfirmarCompraListener listener, Activity activity) {
        super(activity);
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        resultado = listener.activity.enviarPago(listener.bono);
    }

    @Override
    public void onPostExecute() {
        listener.activity.procesarRespuestaPago(resultado);
    }
}
