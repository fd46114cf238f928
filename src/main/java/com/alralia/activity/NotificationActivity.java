package com.alralia.activity;

import android.os.Bundle;
import android.widget.TextView;

import base.BaseActivity;

import com.psapp_g2.R;

/**
 * Muestra una notificacion push de tipo "Personalizada": extras "titulo" y "mensaje" del payload.
 */
public class NotificationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notificacion);

        ((TextView) findViewById(R.id.notificacion_titulo)).setText(getIntent().getStringExtra("titulo"));
        ((TextView) findViewById(R.id.notificacion_mensaje)).setText(getIntent().getStringExtra("mensaje"));
    }
}
