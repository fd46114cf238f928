package com.alralia.activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import base.BaseActivity;
import androidx.fragment.app.Fragment;

import app.auth.fingerprint.FingerprintLoginFragment;
import app.auth.fingerprint.LoginFragment;
import app.session.AppUtils;

import com.psapp_g2.R;

/**
 * Pantalla de login: huella si el usuario la acepto o aun no se le pregunto (y el movil puede usarla),
 * si no el formulario de credenciales.
 */
public class FullLoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_login);

        if (savedInstanceState == null) {
            SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
            boolean primeraVez = prefs.getBoolean("primeraVezHuella", true);
            boolean usarHuella = prefs.getBoolean("consentimientoUsarHuella", false);

            Bundle args = new Bundle();
            // Con el login automatico activo, LoginFragment entra directamente con lo recordado.
            if (prefs.getBoolean("recordarAuto", false)) {
                args.putString("user", prefs.getString("UsuarioRecordado", ""));
                args.putString("password", AppUtils.decryptPassword(prefs.getString("PassRecordado", "")));
            }
            args.putBoolean("primeravez", primeraVez);

            Fragment fragment;
            String tag;
            if ((usarHuella || primeraVez) && AppUtils.isBiometricAvailable(this)) {
                fragment = new FingerprintLoginFragment();
                tag = "huella";
            } else {
                fragment = new LoginFragment();
                tag = "credenciales";
            }
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.logincontainer, fragment, tag)
                    .commit();
        }
    }
}
