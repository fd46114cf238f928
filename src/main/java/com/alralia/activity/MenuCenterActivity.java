/*
 * Builds the main menu for a logged-in user. onCreate checks AppSession.currentUser. With no valid
 * user, it clears the auto-login flag and restarts at FullLoginActivity; otherwise it requests the
 * Firebase token. Either way it then starts MenuTask to download the menu JSON and, when a chain
 * id is configured, InstallationsTask to load the chain's centres. MenuTask replaces
 * AppSession.partners, which loadMenuGrid binds to the grid through PartnerAdapter. The context
 * field is assigned in onResume and read by checkPlayServices and loadMenuGrid, so those calls
 * depend on onResume having run first.
 */
package com.alralia.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;
import com.psapp_g2.R;
import com.alralia.gestores.NotificacionesFireBase;
import com.alralia.gestores.SecretKeyManager;

import base.BaseActivity;

import com.google.android.gms.tasks.Task;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import adapters.PartnerAdapter;

import model.Partner;

import app.session.AppSession;
import app.session.AppUtils;
import app.session.StatusCodes;


import network.HttpClient;

/**
 * Pantalla principal (Menú) de la aplicación para usuarios ya logueados.
 * <p>
 * Descarga y muestra el menú de la instalación, registra el token de Firebase
 * para notificaciones ({@link NotificacionesFireBase}) y, si hay cadena
 * configurada, descarga las instalaciones que admiten pasaporte.
 * </p>
 */
public class MenuCenterActivity extends BaseActivity {

	/**
	 * Null until the first successful menu download builds it; onResume uses this to decide
	 * whether to rebuild the grid.
	 */
	PartnerAdapter partnersAdapter;
	GridView gridMenu;
	ProgressBar progressBar;
	boolean cerrarAutologin = false;

	HashMap<String, String> menuLabels = null;

	/**
	 * Returns true only when Play Services reports SUCCESS. For a user-resolvable error it shows a
	 * toast once, tracked by the NoTienesGPLAyYnoTeHeAvisado preference changing from its default
	 * true to false. Errors that are not user-resolvable return false without a message.
	 */
	private boolean checkPlayServices() {

		int resultCode;

		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

		resultCode = googleAPI.isGooglePlayServicesAvailable(context);

		if (resultCode != ConnectionResult.SUCCESS) {
			if (googleAPI.isUserResolvableError(resultCode)) {
				SharedPreferences prefs = context.getSharedPreferences("AppPrefs",
						Context.MODE_PRIVATE);
				if (prefs.getBoolean("NoTienesGPLAyYnoTeHeAvisado", true)) {

					// Yo te aviso con un toast
					Toast.makeText(
							context,
							"Necesitas la aplicación Google Play Services para recibir notificaciones",
							Toast.LENGTH_LONG).show();

					// y me apunto para no avisarle más
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("NoTienesGPLAyYnoTeHeAvisado", false);
					editor.apply();
				}
			} 
			return false;
		} 
		return true;
		
	}

	/**
	 * Muestra el menú de socios en la rejilla
	 */
	public void loadMenuGrid() {
		// Creates a new adapter from the current AppSession.partners list on each call, so the
		// grid shows whatever MenuTask last stored.
		partnersAdapter = new PartnerAdapter(context, AppSession.partners);
		gridMenu.setAdapter(partnersAdapter);
	}

	/**
	 * Closes the app's activities: finishAffinity below Lollipop, and from Lollipop on
	 * finishAndRemoveTask, which also drops the task from recents.
	 */
	private void exitApp(DialogInterface d, int id) {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			MenuCenterActivity.this.finishAffinity();
		} else {
			MenuCenterActivity.this.finishAndRemoveTask();

		}
	}

	private static void cancelDialog(DialogInterface d, int id) {
		d.cancel();
	}

	/**
	 * Assigned in onResume rather than onCreate; checkPlayServices and loadMenuGrid read it.
	 */
	Context context;

	/**
	 * Se muestra una alerta de confirmación al pulsar el botón de volver
	 */
	@Override
	public void onBackPressed() {
		// Back never leaves directly: a non-cancelable dialog asks first, and only the positive
		// button closes the app, while the negative one just dismisses the dialog.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.SeguroQuieresSalir);
		alert.setCancelable(false)
				.setPositiveButton(R.string.Si,
						(d, id) -> exitApp(d,id))
				.setNegativeButton(R.string.No,
						(d, id) -> cancelDialog(d,id));
		alert.create().show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_menu_center);

		setupBase();

		androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
		// requireNonNull throws if the theme provides no support action bar, so this screen needs
		// one.
		Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(false);
		this.getSupportActionBar().setHomeButtonEnabled(false);

		// In passport mode the title is left unchanged.
		if (!AppSession.isPassport)
			setTitle(AppSession.appConfig.getAppName());

		SharedPreferences prefs = getSharedPreferences("AppPrefs",
				Context.MODE_PRIVATE);
		// Per-installation flag, keyed by PRIMERAVEZPREGUNTAS plus the installation id, set to
		// true the first time this menu opens for that id.
		if (!prefs.getBoolean("PRIMERAVEZPREGUNTAS"+ AppSession.installationId, false)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("PRIMERAVEZPREGUNTAS"+ AppSession.installationId, true);
			editor.apply();
		}

		this.gridMenu = (GridView) findViewById(R.id.gridView1);

		progressBar = (ProgressBar) findViewById(R.id.pb1);

		this.menuLabels = AppUtils.loadTranslations(
				0, getApplicationContext());

		gridMenu.setBackground(
				AppUtils.loadIconDrawable(
						3, getResources(),
						getApplicationContext())
		);

		findViewById(R.id.relat1).setBackground(
				AppUtils.loadIconDrawable(
						4, getResources(),
						getApplicationContext())
		);

		cerrarAutologin = getIntent().getBooleanExtra("LogeoAutomatico", false);

		// Comprobamos que tenemos algún usuario
		if (AppSession.currentUser == null || AppSession.currentUser.getId() <= 0) {

			/*
             * Sin usuario válido: desactivamos el auto-login y volvemos a la
             * pantalla de login.
             */
			SharedPreferences.Editor editor2 = prefs.edit();
			// With no user or an id of zero or below, auto-login is switched off, and the new-task
			// and clear-task flags empty the back stack before FullLoginActivity opens.
			editor2.putBoolean("recordarAuto", false);
			editor2.apply();
			Intent i = new Intent(MenuCenterActivity.this, FullLoginActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
			// Execution continues past this if/else, so the menu and chain requests below are
			// still started after finish.
			finish();
		} else {

			//
			// CONFIGURAR NOTIFICACIONES
			//

			/*
			 * Obtenemos el token de Firebase para las notificaciones
			 */
			FirebaseMessaging.getInstance().getToken()
					.addOnCompleteListener((this::handleFcmToken)
					);

		}
		/*
		 * Obtenemos el menú de la aplicación.
		 */
		try {
			/*
			 * Llamamos a WS_RecuperarMenu con los parámetros
			 * idInstalacion, secretKey, el menú que queremos obtener ("menu")
			 * y la versión de la app
			 */
			
			// Necesitamos la versión de la app
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			// The version name is sent with the menu request; a missing package skips only the
			// menu request, through the catch below.
			String versionName = pInfo.versionName;

			// Necesitamos la secretkey
			SecretKeyManager gestorClaveSecreta = new SecretKeyManager(
					SecretKeyManager.KeyScope.EspecificaCentro, this);
			String secretkey = gestorClaveSecreta.getSecretKey(AppSession.installationId);
			
			String u = "https://";
			u += AppSession.appConfig.getHost();
			u += getString(R.string.ruta_generica);
			u += "RecuperarDatosApp/GetRecuperarMenu?idInstalacion="
					+ AppSession.installationId + "&secretKey=" + secretkey
					+ "&menu=menu&version=" + versionName;
			new MenuTask().execute(u);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Chain centres are fetched only for a positive chain id, and this request uses the
		// url_apibase resource instead of the configured host.
		if (AppSession.appConfig.getChainId() > 0) {

			try {
				String url = "https://" + getString(R.string.url_apibase)
						+ "/api/installations/bychain?chainid="
						+ AppSession.appConfig.getChainId();
				new InstallationsTask().execute(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends the token only when it differs from the value stored under tokenFireBase plus the user
	 * id and Play Services is available; a failed fetch is only logged. This method never writes
	 * that key itself.
	 */
	private void handleFcmToken(Task<String> task) {
		if (!task.isSuccessful()) {
			Log.w("TAG", "Fetching FCM registration token failed",
					task.getException());
			return;
		}

		// Get new FCM registration token
		String token = task.getResult();
		SharedPreferences prefs = getSharedPreferences("AppPrefs",
				Context.MODE_PRIVATE);
		// currentUser is non-null here because this listener is registered only in the valid-user
		// branch of onCreate.
		if (!prefs.getString("tokenFireBase" + AppSession.currentUser.getId(),
				"").equals(token)) {
			if (checkPlayServices()) { // Si tienes PlayService
				// enviar el token al servidor
				NotificacionesFireBase notificacionesFB = new NotificacionesFireBase(
						getApplicationContext());
				notificacionesFB.sendToken(token);
			}
		}

	}

	/**
	 * Acciones previas a mostrar la activity
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Rebuilds the grid only after MenuTask has created the adapter, so returning to this
		// screen picks up any change to AppSession.partners.
		if (partnersAdapter != null) {
			loadMenuGrid();

		}
		context = this;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.getActionBar().setDisplayHomeAsUpEnabled(false);
			return true;

		case R.id.opciones:
			Intent i = new Intent(this, SettingsActivity.class);
			startActivity(i);
			return true;

		default:
			return super.onOptionsItemSelected(item);

		}
	}

	/**
	 * Muestra el indicador de proceso y abre la opción elegida
	 */
	@Override
	public void onMenuOptionSelected(Partner option) {
		// Shows the progress indicator before handing the chosen option to openMenuOption.
		progressBar.setVisibility(View.VISIBLE);
		openMenuOption(option);
	}

	/**
	 * Tarea asíncrona que obtiene los partners (socios) de la app
	 *
	 */
	class MenuTask extends AsyncTask<String, String, String> {

		protected String doInBackground(String... url) {
			// doInBackground runs off the UI thread, so the progress bar is shown through
			// runOnUiThread.
			runOnUiThread(() -> progressBar.setVisibility(View.VISIBLE));
			String result = HttpClient.get(url[0]);
			return result;
		}

		protected void onPostExecute(String result) {
			progressBar.setVisibility(View.GONE);

			// A KO response is not singled out here; it reaches the JSON parse, which throws and
			// ends in the menu-error toast.
			if (result == null) {
				Toast.makeText(MenuCenterActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
			} else {
				if (result.equalsIgnoreCase("null")) {
					Toast.makeText(MenuCenterActivity.this, R.string.problemaRespuestaServidor,
							Toast.LENGTH_LONG).show();
				} else {
					try {

						JSONArray jArray = new JSONArray(result);
						JSONObject json_menu;
						Partner newPartner;
						// The list is replaced, not extended, so each download defines the whole
						// menu; a parse error partway leaves a partial list in AppSession.partners
						// without refreshing the grid.
						AppSession.partners = new ArrayList<>();
						for (int i = 0; i < jArray.length(); i++) {
							json_menu = jArray.getJSONObject(i);
							newPartner = new Partner();
							newPartner.name = json_menu.getString("nombre");
							newPartner.imageName = json_menu.getString("imagen");
							Log.println(Log.INFO, "MENU", newPartner.imageName);
							// Resolves the drawable by name at runtime; getIdentifier returns 0
							// when no drawable has that name.
							newPartner.imageResId = getResources().getIdentifier(newPartner.imageName, "drawable", getPackageName());
							newPartner.directUrl = json_menu.getString("irDirecto");
							// nombre, imagen, irDirecto and tipo are required, because the getters
							// throw on a missing key and abort the whole menu.
							newPartner.type = json_menu.getInt("tipo");
							newPartner.active = json_menu.optBoolean("activo", true);
							if (json_menu.has("idEtiqueta"))
								newPartner.tagId = json_menu.getString("idEtiqueta");
							else
								newPartner.tagId = null;
							
							
							// Si viene el elemento "activo", solo se añade si está activo
							
							
							if (json_menu.has("activo")) {

								// Entries with activo are kept only when its text equals true,
								// ignoring case; entries without it are always kept, which matches
								// the optBoolean default of true above.
								if (json_menu.getString("activo")
										.equalsIgnoreCase("true")) {
									AppSession.partners.add(newPartner);
								}
							} else {
								AppSession.partners.add(newPartner);
							}
						}


						// For installation id 5272, two fixed entries of type 3 are appended after
						// the server items.
						if (AppSession.installationId==5272){
							// añadir iconos de hard coding
							Partner socio=new Partner();
							socio.name="Sala Fitness";
							socio.imageResId = R.drawable.neofit;
							socio.directUrl="neofit";
							socio.type = 3;
							socio.active=true;
							AppSession.partners.add(socio);

							socio=new Partner();
							socio.name="Sala Cycling";
							socio.imageResId = R.drawable.aplifit;
							socio.directUrl="aplifit";
							socio.type = 3;
							socio.active=true;
							AppSession.partners.add(socio);

						}
						// When StatusCodes.isSpecialCode accepts the installation id, a fixed
						// MyWellness entry of type 3 is appended last.
						if (StatusCodes.isSpecialCode(AppSession.installationId))
						{
							// añadir iconos de hard coding

							Partner socio=new Partner();
							socio.name="MyWellness";
							socio.imageResId=R.drawable.mywellness;
							socio.directUrl="mywellness";
							socio.type=3;
							socio.active=true;
							AppSession.partners.add(socio);

						}

						loadMenuGrid();


					} catch (Exception ex) {

						Toast.makeText(MenuCenterActivity.this, R.string.problemaMenuAplicacion, Toast.LENGTH_LONG).show();

					}
				}
			}
		}
	}


	/**
	 * Obtiene las instalaciones de la cadena que admiten pasaporte
	 *
	 *
	 */
	class InstallationsTask extends AsyncTask<String, String, String> {

		protected String doInBackground(String... url) {
			// mostrar indicador de proceso
			runOnUiThread(() -> showLoading());

			String result = HttpClient.get(url[0]);
			return result;
		}

		private void showLoading() {
			progressBar.setVisibility(View.VISIBLE);
		}

		protected void onPostExecute(String result) {
			progressBar.setVisibility(View.GONE);
			// Failures are silent: null, the literal null or KO leave the chain centres untouched
			// and show no message.
			if (result == null || result.equalsIgnoreCase("null") || result.equalsIgnoreCase("KO")) {
				return;
			}
			try {
				// AppSession.loadChainCentres parses and stores the response; any exception it
				// throws shows the generic menu-error toast.
				AppSession.loadChainCentres(result);

			} catch (Exception ex) {
				Toast.makeText(MenuCenterActivity.this, R.string.problemaMenuAplicacion, Toast.LENGTH_LONG).show();
			}

		}
	}



}
