/*
 * Drives the login screen: onCreate restores the toggles and fields from the "AppPrefs" shared
 * preferences and then wires each toggle to a handler that writes its state back. entrar either
 * shows technical version info for a fixed credential pair, or saves the credentials and starts
 * LoginTask. LoginTask runs the HTTP GET off the UI thread. On a successful response that carries
 * a member, it stores the user and password in AppSession and opens MenuCenterActivity. The
 * handlers, onCreate and entrar share the preference keys recordarUser, recordarPass,
 * recordarAuto, recordarVerPass, UsuarioRecordado and PassRecordado, so renaming one key breaks
 * the restore step.
 */
package com.alralia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.psapp_g2.R;
import com.alralia.gestores.SecretKeyManager;

import base.BaseActivity;

import model.LoginResponse;

import app.session.AppSession;
import app.session.AppUtils;

import network.HttpClient;
import network.NetworkUtils;

/**
 * Pantalla de acceso de la app.
 * <p>
 * Gestiona las preferencias de recordatorio de usuario/contraseña,
 * auto-login y visibilidad de la contraseña, y el modo oculto de información
 * técnica (usuario {@code provisinfo} / contraseña {@code provisinfo1}).
 * </p>
 */
public class LoginActivity extends BaseActivity {
	EditText campoUser;
	EditText campoPass;
	ToggleButton rememberUser;
	ToggleButton rememberPass;
	ToggleButton autologin;
	ToggleButton verPass;
	ProgressBar pb;
	TextView textInfo;

	TextView linkRecordarPass;

	/**
	 * Set once in onCreate from the LogeoAutomatico intent extra; onBackPressed reads it to choose
	 * between the initial screen and default back handling.
	 */
	boolean cerrarautologin = false;
	boolean recdefecto = true;

	/**
	 * Persists only the remember-user flag; the username itself is written in entrar, so flipping
	 * this toggle does not change the stored name.
	 */
	private void RecordarUser(CompoundButton v, boolean checked) {
		SharedPreferences prefs = getSharedPreferences("AppPrefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("recordarUser", checked);
		editor.apply();
	}

	private void RecordarPass(CompoundButton v, boolean checked) {
		SharedPreferences prefs = getSharedPreferences("AppPrefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("recordarPass", checked);
		editor.apply();
	}

	/**
	 * Stores the auto-login flag; MenuCenterActivity sets the same key to false when it finds no
	 * valid user.
	 */
	private void RecordarAuto(CompoundButton v, boolean checked) {
		SharedPreferences prefs = getSharedPreferences("AppPrefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("recordarAuto", checked);
		editor.apply();
	}

	/**
	 * Saves the show-password flag and switches the field at once between plain text with
	 * suggestions disabled and masked password input, so the change is visible without reopening
	 * the screen.
	 */
	private void VerPass(CompoundButton v, boolean checked) {
		SharedPreferences prefs = getSharedPreferences("AppPrefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("recordarVerPass", checked);
		editor.apply();
		if (checked) {
			campoPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		} else {
			campoPass.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		setupBase();

		textInfo = (TextView) findViewById(R.id.infotext);
		linkRecordarPass = (TextView) findViewById(R.id.linkRecordarPass);
		campoUser = (EditText) findViewById(R.id.usuario);
		campoPass = (EditText) findViewById(R.id.password);

		rememberUser = (ToggleButton) findViewById(R.id.user);
		rememberPass = (ToggleButton) findViewById(R.id.pass);
		verPass = (ToggleButton) findViewById(R.id.verpass);
		autologin = (ToggleButton) findViewById(R.id.auto);

		pb = (ProgressBar) findViewById(R.id.pb1);

		SharedPreferences prefs = getSharedPreferences("AppPrefs",
				Context.MODE_PRIVATE);

		// Images 1 and 2 come from AppUtils.loadIconDrawable by index, and the colours below are
		// read from AppSession.appConfig, so that configuration must already be loaded when this
		// screen is created.
		findViewById(R.id.imageView).setBackground(
				AppUtils.loadIconDrawable(
						1, getResources(),
						getApplicationContext())
		);

		findViewById(R.id.imageView2).setBackground(
				AppUtils.loadIconDrawable(
						2, getResources(),
						getApplicationContext())
		);

		((TextView) findViewById(R.id.centro)).setTextColor(AppSession.appConfig.getTextColor());
		((TextView) findViewById(R.id.centro1)).setTextColor(AppSession.appConfig.getTextColor());
		findViewById(R.id.centro).setBackgroundColor(AppSession.appConfig.getBackgroundColor());
		findViewById(R.id.centro1).setBackgroundColor(AppSession.appConfig.getBackgroundColor());

		campoUser.setLinkTextColor(AppSession.appConfig.getLinkColor());
		campoPass.setLinkTextColor(AppSession.appConfig.getLinkColor());
		rememberUser.setLinkTextColor(AppSession.appConfig.getLinkColor());
		rememberPass.setLinkTextColor(AppSession.appConfig.getLinkColor());
		verPass.setLinkTextColor(AppSession.appConfig.getLinkColor());
		autologin.setLinkTextColor(AppSession.appConfig.getLinkColor());

		((Button) findViewById(R.id.button1)).setTextColor(AppSession.appConfig.getTextColor());
		findViewById(R.id.button1).setBackgroundColor(AppSession.appConfig.getBackgroundColor());

		cerrarautologin = getIntent().getBooleanExtra("LogeoAutomatico",
				false);

		linkRecordarPass.setPaintFlags(linkRecordarPass.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);

		// Restoring happens before the listeners are attached at the end of onCreate, so these
		// setChecked calls do not fire the handlers and rewrite the same preferences.
		if (prefs.getBoolean("recordarUser", false)) {
			rememberUser.setChecked(true);
			campoUser.setText(prefs.getString("UsuarioRecordado", ""));
		}
		if (prefs.getBoolean("recordarPass", false)) {
			rememberPass.setChecked(true);
			// The password is stored through AppUtils.encryptPassword in entrar and is run through
			// AppUtils.decryptPassword here before it is shown in the field.
			campoPass.setText(AppUtils.decryptPassword(prefs.getString("PassRecordado", "")));
		}

		if (prefs.getBoolean("recordarAuto", false)) {
			autologin.setChecked(true);
		}

		// Only the checked case is handled; when the flag is off, the field keeps the input type
		// declared in the layout.
		if (prefs.getBoolean("recordarVerPass", false)) {
			verPass.setChecked(true);
			campoPass
					.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}
		rememberUser.setOnCheckedChangeListener((buttonView, isChecked) -> RecordarUser(buttonView, isChecked));
		rememberPass.setOnCheckedChangeListener((buttonView, isChecked) -> RecordarPass(buttonView, isChecked));
		autologin.setOnCheckedChangeListener((buttonView, isChecked) -> RecordarAuto(buttonView, isChecked));
		verPass.setOnCheckedChangeListener((buttonView, isChecked) -> VerPass(buttonView, isChecked));
	}

	@Override
	public void onResume() {
		super.onResume();
		// AppSession is initialised on every resume, not just when the activity is created.
		AppSession.init(this);

	}

	/**
	 * Opens the password-reminder URL in WebViewActivity with redirect type 2 and finishes this
	 * activity, so it is no longer on the back stack.
	 */
	public void recordarContrasena(View view) {
		Intent i = new Intent(this, WebViewActivity.class);
		i.putExtra("tipoRedireccion", 2);
		i.putExtra("ir", AppSession.urlConfig.passwordReminderUrl);
		startActivity(i);
		finish();
	}

	/**
	 * Tarea asíncrona que realiza el login
	 */
	public class LoginTask extends AsyncTask<String, String, String> {

		/**
		 * The constructor runs on the thread that creates the task, which is the UI thread in
		 * entrar, so the progress bar is shown before the request starts.
		 */
		public LoginTask() {
			pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... url) {
			// Only the first URL passed to execute is used.
			return HttpClient.get(url[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			pb.setVisibility(View.INVISIBLE);
			// Three outcomes: null or KO (any case) shows the no-connection message, the literal
			// text null shows the technical-problems message, and anything else is parsed as a
			// LoginResponse.
			if (result == null || result.equalsIgnoreCase("KO")) {

				Toast.makeText(LoginActivity.this,
						R.string.SinConexionAlCentro, Toast.LENGTH_LONG)
						.show();
			} else {
				if (result.equalsIgnoreCase("null")) {
					Toast.makeText(LoginActivity.this,
							R.string.problemasTecnicos, Toast.LENGTH_LONG)
							.show();
				} else {
					LoginResponse response = new LoginResponse(result);


					// When success is true but member is null, nothing happens: no message is
					// shown and no navigation takes place.
					if (response.success) {
						// Todo ha ido OK
						if (response.member != null) {
                            AppSession.appConfig.setInstallationId(AppSession.installationId);
                            AppSession.currentUser=response.member;

							// The password is read from the field when the response arrives, not
							// taken from the sanitised value that was sent in the request.
							AppSession.loggedPassword = campoPass.getText().toString();

							Intent i = new Intent(LoginActivity.this,MenuCenterActivity.class);
							LoginActivity.this.startActivity(i);
							finish();
						}
					} else {
						Toast.makeText(LoginActivity.this, response.message,
								Toast.LENGTH_LONG).show();
					}
				}
			}

		}
	}

	/**
	 * Both fields pass through sanitizeInput before the info-mode comparison and before saving, so
	 * the saved and sent values are the sanitised ones.
	 */
	public void entrar(View view) {
		String user = sanitizeInput(campoUser.getText().toString());
		String password = sanitizeInput(campoPass.getText().toString());

		// Comprobación para Acceso InfoTecnica
		if (user.equalsIgnoreCase("provisinfo")
				&& password.equalsIgnoreCase("provisinfo1")) {

			// The comparison above ignores case, so any casing of the fixed pair opens the info
			// panel, and no request or preference write happens on this path.
			String versionName = null;
			PackageInfo pInfo = null;
			try {
				pInfo = getPackageManager().getPackageInfo(this.getPackageName(),
						0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			versionName = pInfo.versionName;
			String apiPath = getString(R.string.ruta_generica);
			String infoversion = getString(R.string.version_app) + versionName
					+ "\n" +
					getString(R.string.version_api) + apiPath
					+ "\n" +
					getString(R.string.version_code) + pInfo.versionCode
					+ "\n" +
					getString(R.string.secret_key)
					+ getString(R.string.SECRET_KEY)
					+ "\n";
			// The installation type resource selects the extra lines: 0 and 2 add the chain code,
			// 1 adds the installation id, and any other value adds nothing.
			switch (getResources().getInteger(R.integer.Tipo_Instalacion)) {
			case 0:
				infoversion += getString(R.string.app_provisport)
						+ getResources().getInteger(R.integer.Codigo_Cadena)
						+ "\n";
				break;
			case 1:
				infoversion += getString(R.string.tipo_instalacion_1) + "\n"
						+ getString(R.string.idInstalacion)
						+ getResources().getInteger(R.integer.ID_Instalacion)
						+ "\n";
				break;
			case 2:
				infoversion += getString(R.string.tipo_instalacion_2) + "\n"
						+ getString(R.string.codigo_cadena)
						+ getResources().getInteger(R.integer.Codigo_Cadena)
						+ "\n";
				break;
			}
			textInfo.setVisibility(View.VISIBLE);
			textInfo.setText(infoversion);

			
		} else {
			// Guardamos los datos de logeo
			SharedPreferences prefs = getSharedPreferences("AppPrefs",
					Context.MODE_PRIVATE);
			// Username and encrypted password are saved on every attempt, whether or not the
			// remember toggles are on; the toggles only decide whether onCreate restores them.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("UsuarioRecordado", user);
			editor.putString("PassRecordado", AppUtils.encryptPassword(password));
			editor.putBoolean("recordarUser", rememberUser.isChecked());
			editor.putBoolean("recordarPass", rememberPass.isChecked());
			editor.putBoolean("recordarAuto", autologin.isChecked());
			// commit writes synchronously, unlike apply in the toggle handlers, so the values are
			// stored before the request is built.
			editor.commit();

			{
				// Comprobamos primero si hay internet
				if (NetworkUtils.isOnline(this)) {
					
					// The secret key is looked up for the current installation id and appended
					// unencoded as the last query parameter.
					SecretKeyManager gestorClaveSecreta = new SecretKeyManager(
							SecretKeyManager.KeyScope.EspecificaCentro, this);
					String secretkey = gestorClaveSecreta.getSecretKey(AppSession.installationId);
					
					// tenemos conexion a internet, podemos conectar con el
					String baseUrl = "https://";
					baseUrl += AppSession.appConfig.getHost();
					
					// servidor central
					String url = getString(R.string.ruta_generica);
					url += "login/GetPersonaXEmailPassword?idInstalacion=";
					url += AppSession.installationId + "&email=" + AppSession.encodeParam(user)
							+ "&password=" + AppSession.encodeParam(password) + "&secretKey="
							+ secretkey;
					// The scheme and host prefix is joined last, after the path and query are
					// complete.
					url = baseUrl + url;
					
					new LoginTask().execute(url);

				} else {
					Toast.makeText(this, R.string.NoHayInternet,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Elimina los espacios y "/n" de la cadena; la URL codifica después cada valor
	 */
	public String sanitizeInput(String inputText) {
		return AppUtils.sanitizeCredential(inputText);
	}

	/**
	 * Si se llegó por logeo automático, al volver se abre la pantalla inicial
	 */
	@Override
	public void onBackPressed() {

		// After an automatic login, back starts InicialActivity.ProvisportGenericaActivity and
		// finishes this screen instead of using the default back behaviour.
		if (cerrarautologin) {
			Intent i = new Intent(this, InicialActivity.ProvisportGenericaActivity.class);
			startActivity(i);
			finish();
		} else {
			super.onBackPressed();
		}
	}
}
