/*
 * Acts as the launch screen. onCreate sends "Personalizada" notifications to NotificationActivity,
 * reads the logout and reload extras, and starts a Play update check when Play services are
 * available. Update results, check failures, a declined update and the return from date settings
 * all lead to scheduleStartupRetry. That method requires automatic device time and then posts
 * startRunnable after one second. startAppFlow, which that runnable runs, updates stored login
 * flags, sets installation and chain codes from string resources, may log in with the remembered
 * password, and loads CodeEntryFragment or ConfigFragment into the container.
 */
package com.alralia.activity;

import app.config.CodeEntryFragment;
import app.config.ConfigFragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.session.AppSession;
import app.session.AppUtils;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.psapp_g2.R;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import base.BaseActivity;
import network.NetworkUtils;
import com.google.android.play.core.install.InstallStateUpdatedListener;

import java.util.Objects;

import model.AppConfig;
import model.LoginResponse;

public class UnificadaActivity extends BaseActivity{

    // Control de carga de fragments
    public static boolean autoLogin; //Inicio de sesión automático
    public boolean logoutRequested = false; //Cierre de sesion
    ProgressBar progressBar;

    FragmentManager fragmentManager;

    FrameLayout container;

    /**
     * Reset to null on every onCreate. It is filled from the "personaRecarga" extra only when no
     * logout was requested.
     */
    public static LoginResponse reloadPersona;

    /**
     * Used by the No button of the exit prompt; it closes the dialog and nothing else happens.
     */
    private static void cancelDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }

    /**
     * Funciones relacionadas con el update
     * Ir a la tienda a actualizar la app
     */

    private AppUpdateManager appUpdateManager;
    Handler handler;
    Runnable startRunnable;

    /**
     * Opens the app's store page through a market: URI built from the package name.
     */
    private void openStoreListing(DialogInterface dialog, int which) {
        // Abrir el listado de la app en la tienda de Google.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
        dialog.dismiss();
    }

    /**
     * Saltar actualización y continuar con el arranque
     */
    private void skipUpdateAndRetry(DialogInterface dialog, int which) {
        // Declining the update goes on to startup through the same automatic-time check.
        scheduleStartupRetry();
        dialog.dismiss();
    }

    /**
     * On INSTALLED the listener is removed before startup is scheduled. Every other status is
     * logged and also schedules startup.
     */
    private void onInstallStateChanged(InstallState state) {
        if (state.installStatus() == InstallStatus.INSTALLED) {
            if (appUpdateManager != null) {
                appUpdateManager.unregisterListener(installListener);
            }
            scheduleStartupRetry();
        } else {
            scheduleStartupRetry();
            Log.i(logTag, "InstallStateUpdatedListener: state: " + state.installStatus());
        }
    }

    /**
     * Función en caso de que no esté habilitada la fecha automática del dispositivo
     */

    private void showWrongTimeDialog() {
        // The dialog cannot be cancelled, so the user has to choose. Accept opens the date
        // settings, whose return comes through request code 0. Cancel starts the app without
        // checking the time again.
        AlertDialog.Builder builder = new AlertDialog.Builder(UnificadaActivity.this)
                .setTitle(getString(R.string.hora_incorrecta))
                .setMessage(getString(R.string.hora_incorrecta_cambiar))
                .setPositiveButton(getString(R.string.aceptar), (dialogInterface, i) -> {
                    openDateSettings(dialogInterface, i);
                })
                .setNegativeButton(getString(R.string.cancelar), (dialogInterface, i) -> {
                    onTimeDialogCancel(dialogInterface, i);
                })
                .setCancelable(false);

        builder.setIcon(AppUtils.loadIconDrawable(0, this.getResources(), getApplicationContext()));
        builder.show();
    }

    private void openDateSettings(DialogInterface dialog, int which) {
        // Request code 0 is matched in onActivityResult, which runs the automatic-time check again
        // when the user comes back.
        startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
        dialog.dismiss();
    }

    private void onTimeDialogCancel(DialogInterface dialog, int which) {
        // Posts startRunnable directly after 1000 ms and skips the automatic-time check.
        handler.postDelayed(startRunnable, 1000);
        dialog.dismiss();
    }

    /**
     * Se muestra cuando hay una nueva versión disponible en la tienda
     */
    private void showUpdateDialog() {
        // The dialog cannot be cancelled. Update opens the store listing, and Cancel continues
        // startup.
        AlertDialog.Builder builder = new AlertDialog.Builder(UnificadaActivity.this)
                .setTitle(getString(R.string.nueva_version))
                .setMessage(getString(R.string.nueva_version_descargar))
                .setPositiveButton(getString(R.string.actualizar), (dialogInterface, i) -> openStoreListing(dialogInterface, i))
                .setNegativeButton(getString(R.string.cancelar), (dialogInterface, i) -> skipUpdateAndRetry(dialogInterface, i))
                .setCancelable(false);

        builder.setIcon(AppUtils.loadIconDrawable(0, this.getResources(), getApplicationContext()));
        builder.show();
    }

    /**
     * Comprueba la fecha automática y programa el arranque de la app
     */

    private void scheduleStartupRetry() {
        // This is the common gate before startup. With automatic time off, the user is asked and
        // startup waits on their choice; otherwise startAppFlow runs 1000 ms later through
        // handler.
        if (!AppUtils.isAutoTimeEnabled(getApplicationContext())) {
            showWrongTimeDialog();
        } else {
            handler.postDelayed(startRunnable, 1000);
        }
    }

    /**
     * Listener de la instalación de la app para tenerlo en cuenta
     */
    InstallStateUpdatedListener installListener = null;

    final String logTag = "UpdatesCore";

    private void onUpdateAvailabilityResult(AppUpdateInfo appUpdateInfo) {
        // The user is asked only when an update is available and the flexible type is allowed. A
        // downloaded update, or any other state, goes straight on to startup.
        if (appUpdateInfo.updateAvailability() == com.google.android.play.core.install.model.UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            showUpdateDialog();
        } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
            scheduleStartupRetry();
        } else {
            scheduleStartupRetry();
            Log.e(logTag, "checkForAppUpdateAvailability: something else");
        }
    }

    private void onUpdateCheckFailed(Exception e) {
        // If the update info cannot be fetched, the app still starts.
        scheduleStartupRetry();
    }

    private void startUpdateCheck() {
        try {
            // The listener is registered before the info request so install progress is reported.
            // It is removed on INSTALLED or in onDestroy.
            appUpdateManager = AppUpdateManagerFactory.create(this);
            installListener = state -> onInstallStateChanged(state);
            appUpdateManager.registerListener(installListener);
            appUpdateManager.getAppUpdateInfo()
                    .addOnSuccessListener(appUpdateInfo -> onUpdateAvailabilityResult(appUpdateInfo))
                    .addOnFailureListener(e -> onUpdateCheckFailed(e));
        } catch (Exception e) {
            // Any exception while setting up the update check falls back to normal startup.
            Log.i(logTag, "checkUpdates: EXCEPTION " + e.getMessage() );
            scheduleStartupRetry();
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 11 only logs a failed download. Code 0 is the return from the date settings.
        if (requestCode == 11) {
            if (resultCode != RESULT_OK) {
                Log.e(logTag, "onActivityResult: app download failed");
            }
        } else if (requestCode == 0) {
            // De vuelta de los ajustes de fecha: se comprueba de nuevo la fecha automática
            scheduleStartupRetry();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager exists only if startUpdateCheck ran, for example not when Play services were
        // missing.
        if (appUpdateManager != null) {
            appUpdateManager.unregisterListener(installListener);
        }
    }

    @Override
    public void onBackPressed(){

        String tag = "default";
        try {
            // When the container holds no fragment, requireNonNull throws, the catch keeps
            // "default" and the exit prompt is shown.
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
            Objects.requireNonNull(f);
            tag = f.getTag();
        } catch (Exception ex) { }

        // While the "descargarassets" fragment is showing, back does nothing. Otherwise the user
        // must confirm before leaving. super.onBackPressed is never called, so back never pops
        // fragments.
        if (!tag.equals("descargarassets")){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.SeguroQuieresSalir);
            builder.setCancelable(false)
                    .setPositiveButton(R.string.Si, (dialog, id) -> exitApp(dialog, id))
                    .setNegativeButton(R.string.No, (dialog, id) -> cancelDialog(dialog, id));
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void exitApp(DialogInterface dialog, int id) {
        // Below Lollipop finishAffinity closes the task's activities. Newer systems use
        // finishAndRemoveTask, which also removes the task from recents.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            finishAffinity();
        } else finishAndRemoveTask();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_splash);

        Bundle extras = getIntent().getExtras();
        if (extras != null){
            // A "Personalizada" notification hands the whole bundle to NotificationActivity and
            // returns before any setup, so no update check or startup runs here.
            if (extras.containsKey("tipo") && extras.getString("tipo").equals("Personalizada")) {
                Intent notificationIntent = new Intent(getApplicationContext(), NotificationActivity.class);
                notificationIntent.putExtras(extras);
                startActivity(notificationIntent);
                finish();
                return;
            }

        }

        progressBar = (ProgressBar)findViewById(R.id.pb1);
        container = (FrameLayout) findViewById(R.id.container);
        fragmentManager = getSupportFragmentManager();

        // Read once here and used later by startAppFlow to decide how the stored login flags are
        // written.
        logoutRequested = getIntent().getBooleanExtra("logout", false);
        reloadPersona = null;
        if (!logoutRequested && (getIntent().getStringExtra("personaRecarga") != null))
            reloadPersona = new LoginResponse(getIntent().getStringExtra("personaRecarga"));

        handler = new Handler();
        // Every startup path posts this runnable, so handler and startRunnable must be set before
        // the update check below can call back.
        startRunnable = () -> startAppFlow();

        try {
            // Without Play services the update check is skipped, and startup goes straight to the
            // time gate.
            if (!AppUtils.isPlayServicesAvailable(this)) {
                scheduleStartupRetry();
            } else
                startUpdateCheck();
        }
        catch (Exception e) {
            scheduleStartupRetry();
        }
    }

    private void startAppFlow() {
        Fragment f;

        SharedPreferences sharedPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // After a logout, automatic login is turned off and the fingerprint-consent and remember
        // flags are cleared. For passport or SID sessions, PRIMERAVEZCADENA plus the chain id is
        // also set to true.
        if (logoutRequested){
            autoLogin = false;
            if (AppSession.isPassport || AppSession.isSid)
                editor.putBoolean("PRIMERAVEZCADENA"+AppSession.appConfig.getChainId(), true);

            editor.putBoolean("consentimientoUsarHuella",false);
            editor.putBoolean("recordarAuto",false);
            editor.apply();
        }
        else {
            autoLogin = sharedPreferences.getBoolean("recordarAuto", false);
        }

        // When offline, only a toast is shown: no fragment is loaded and no retry is scheduled.
        if (NetworkUtils.isOnline(getApplicationContext())){
            progressBar.setVisibility(View.INVISIBLE);
            container.setVisibility(View.VISIBLE);

            // A value of EsAppIndependiente that is neither empty nor "0" is parsed as the
            // installation id. It applies unless PRIMERAVEZCADENA plus the chain resource is
            // already true; for example, "25" with that flag false sets installationId to 25.
            if(!getString(R.string.EsAppIndependiente).isEmpty() && !getString(R.string.EsAppIndependiente).equals("0")) {
                if(!sharedPreferences.getBoolean("PRIMERAVEZCADENA"+getString(R.string.EsAppIndependienteCadena),false))
                    AppSession.setInstallationId(Integer.parseInt(getString(R.string.EsAppIndependiente)));
            }
            // A chain resource that is set always fixes the chain code. If the installation id is
            // still negative, it is taken from EsAppIndependiente and the first-time flag is
            // stored. That resource must then parse as an integer, or parseInt throws.
            if(!getString(R.string.EsAppIndependienteCadena).isEmpty() && !getString(R.string.EsAppIndependienteCadena).equals("0")) {
                AppSession.setChainCode(Integer.parseInt(getString(R.string.EsAppIndependienteCadena)));

                if (AppSession.installationId < 0) {
                    AppSession.setInstallationId(Integer.parseInt(getString(R.string.EsAppIndependiente)));
                    editor.putBoolean("PRIMERAVEZCADENA"+AppSession.appConfig.getChainId(), true);
                    editor.apply();
                }
            }

            String nombrePantalla;
            // No installation and no chain clears the config and opens code entry. A
            // "codigoCentro" extra also forces code entry. Otherwise the configuration download
            // fragment is used, and its tag matters to onBackPressed.
            if (AppSession.installationId <= 0 && AppSession.chainCode <=0 ) {
                AppSession.saveConfig(new AppConfig());
                f = new CodeEntryFragment();
                nombrePantalla = "selectorcodigocentro";
            } else if (getIntent().hasExtra("codigoCentro")) {
                f = new CodeEntryFragment();
                nombrePantalla = "selectorcodigocentro";
            }else {
                f = new ConfigFragment();
                nombrePantalla = "descargarconfiguracion";
            }

            if (autoLogin) {
                // The remembered password is decrypted, and an empty result skips login. The login
                // attempt starts before the fragment is replaced.
                String password = AppUtils.decryptPassword(sharedPreferences.getString("PassRecordado", ""));
                if(!password.isEmpty())
                    AppSession.tryLogin(getApplicationContext(), password, true);
            }

            replaceFragment(f, nombrePantalla);
        }
        else
            Toast.makeText(UnificadaActivity.this, R.string.NoHayInternet, Toast.LENGTH_LONG).show();

    }

    /**
     * Carga el fragment en el contenedor; si falla, recrea la actividad
     */
    public void replaceFragment(Fragment fragment, String nombrePantalla) {
        try {
            // The fragment is committed with nombrePantalla as its tag. If the transaction throws,
            // for instance after the state has been saved, the activity is recreated and onCreate
            // runs again.
            fragmentManager.beginTransaction()
                    .replace(R.id.container, fragment, nombrePantalla)
                    .commit();
        } catch (Exception ex) {
            recreate();
        }

    }
}
