package app.ui.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import app.session.AppSession;
import app.session.AppUtils;

import com.psapp_g2.R;

public class PreferencesFragment extends Fragment {
    TextView versionView, autoTimeView;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Guarda el valor del interruptor de huella dactilar en SharedPreferences.
     * @param buttonView La vista del botón interruptor.
     * @param isChecked El nuevo estado del interruptor.
     */
    private void saveFingerprintConsent(CompoundButton buttonView, boolean isChecked){
        // buttonView is unused, but it keeps the signature of OnCheckedChangeListener so this
        // method can serve as a method reference.
        prefsEditor.putBoolean("consentimientoUsarHuella", isChecked);
        // Any toggle, on or off, clears the first-time flag, so the choice counts as made once the
        // user has touched the switch.
        prefsEditor.putBoolean("primeraVezHuella", false);
        prefsEditor.apply();
    }

    /**
     * Guarda el valor del interruptor de inicio de sesión automático en SharedPreferences.
     * @param buttonView La vista del botón interruptor.
     * @param isChecked El nuevo estado del interruptor.
     */
    private void saveAutoLoginPref(CompoundButton buttonView, boolean isChecked){
        prefsEditor.putBoolean("recordarAuto", isChecked);
        prefsEditor.apply();
    }

    /**
     * Infla el layout, configura las vistas (interruptores, textos, etc.)
     * y carga los ajustes guardados.
     * @param inflater El LayoutInflater para inflar el layout.
     * @param container El contenedor padre al que se adjunta la vista.
     * @param savedInstanceState Si no es nulo, el fragmento se está reconstruyendo.
     * @return La vista raíz para la UI de este fragmento.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SwitchCompat switchHuella,autologin;
        View view = inflater.inflate(R.layout.preferencias_lista, container, false);

        TextView tituloLogin = view.findViewById(R.id.tituloLogin);
        versionView = view.findViewById(R.id.versionCode);
        autoTimeView = view.findViewById(R.id.fechahoraauto);


        // AppSession.appConfig is read directly, so it must be set before this view is created.
        tituloLogin.setTextColor(AppSession.appConfig.getTitleColor());

        Typeface fontAwesome= Typeface.createFromAsset(requireContext().getAssets(),"fa-solid-900.ttf");

        //Inicializando las preferencias.
        prefs = requireContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        // One editor serves both switch listeners, and each apply() writes everything put on it so
        // far.
        prefsEditor = prefs.edit();

        //Preparando el switch usar huella
        switchHuella = view.findViewById(R.id.usarHuella);
        boolean estadoSwitch = prefs.getBoolean("consentimientoUsarHuella", false);
        // The saved value is restored before the listener is attached, so this setChecked neither
        // writes back nor clears primeraVezHuella.
        switchHuella.setChecked(estadoSwitch);
        switchHuella.setTextColor(AppSession.appConfig.getTextColor());
        switchHuella.setOnCheckedChangeListener(this::saveFingerprintConsent);
        //Si el telefono no puede usar el biométrico, se desactiva la opción
        if(!AppUtils.isBiometricAvailable(requireContext())){
            // Without a biometric sensor the switch still shows the saved value but cannot be
            // changed.
            switchHuella.setClickable(false);
            switchHuella.setEnabled(false);
        }

        //Preparando el switch inicio de sesión automático.
        autologin = view.findViewById(R.id.autologin);
        boolean estadoAutologin = prefs.getBoolean("recordarAuto", false);
        // Restored before the listener is attached, so loading the value does not trigger a save.
        autologin.setChecked(estadoAutologin);
        autologin.setTextColor(AppSession.appConfig.getTextColor());
        autologin.setOnCheckedChangeListener(this::saveAutoLoginPref);

        //Preparando versión de la app.
        try {
            // getPackageInfo can throw for an unknown package name; the catch then shows a fixed
            // placeholder.
            PackageInfo info = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0);
            String appVersion = "v. " + info.versionName;
            versionView.setText(appVersion);
            versionView.setTextColor(AppSession.appConfig.getTextColor());
        } catch (Exception e) {
            // The color call above is skipped, so the placeholder keeps the layout's default text
            // color.
            versionView.setText("v.0.00");
        }
        //Preparando semáforo de hora segura.
        try {
            autoTimeView.setTypeface(fontAwesome);
            // Green means automatic time is on and red means it is off; yellow means setTypeface
            // or the check threw.
            if(AppUtils.isAutoTimeEnabled(requireContext())){
                autoTimeView.setTextColor(Color.GREEN);
            }else {
                autoTimeView.setTextColor(Color.RED);
            }
        }catch (Exception e){
            autoTimeView.setTextColor(Color.YELLOW);
        }
        return view;
    }

}
