/*
 * Turns the payment option picked in the activity's dialog into a tipoPago code and starts
 * PagoBonoTask for the chosen bono. The code is found by comparing the picked label with each
 * payment string resource, so opciones must hold the same labels the dialog showed, in the same
 * order.
 */
package com.alralia.activity;

import android.content.DialogInterface;
import android.view.View;

import com.psapp_g2.R;

import model.BonoCompra;

class MetodoPagoListener implements DialogInterface.OnClickListener {
    final BonosActivity activity;
    final String[] opciones;
    final BonoCompra bono;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.paymentBar.setVisibility(View.INVISIBLE);
        String opcionSeleccionada = opciones[which];
        // Stays -1 if no label matches; each later match overwrites an earlier one, so a label
        // containing both the PagarTarjeta and PagarCredito texts ends as 2.
        activity.tipoPago = -1;
        // Pago con tarjeta
        if (opcionSeleccionada.contains(activity.getString(R.string.PagarTarjeta))) {
            activity.tipoPago = 0;
        }
        if (opcionSeleccionada.contains(activity.getString(R.string.PagarPaypal))) {
            activity.tipoPago = 1;
        }

        // Pago Credito
        if (opcionSeleccionada.contains(activity.getString(R.string.PagarCredito))) {
            activity.tipoPago = 2;
        }

        // Pago en Recepción
        if (opcionSeleccionada.contains(activity.getString(R.string.PagarRecepcion))) {
            activity.tipoPago = 4;
        }
        if (opcionSeleccionada.contains(activity.getString(R.string.PagarBonos))) {
            activity.tipoPago = 3;
        }
        new PagoBonoTask(this,activity).execute();
        dialog.dismiss();
    }

    MetodoPagoListener(BonosActivity activity, String[] opciones, BonoCompra bono) {
        this.activity = activity;
        this.opciones = opciones;
        this.bono = bono;
    }
}
