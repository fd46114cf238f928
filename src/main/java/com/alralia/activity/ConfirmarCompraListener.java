package com.alralia.activity;

import android.content.DialogInterface;

import model.BonoCompra;

/**
 * Confirms a zero-price purchase: it sets tipoPago 5 before starting the task, since
 * enviarPago and the response handling read it.
 */
class ConfirmarCompraListener implements DialogInterface.OnClickListener {
    final BonosActivity activity;
    final BonoCompra bono;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.tipoPago=5;
        new ComprarBonoTask(this,activity).execute();
        dialog.dismiss();
    }

    ConfirmarCompraListener(BonosActivity activity, BonoCompra bono) {
        this.activity = activity;
        this.bono = bono;
    }
}
