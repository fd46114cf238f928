/*
 * Keeps process-wide session state in static fields. init seeds them from the "AppPrefs"
 * SharedPreferences file and from string resources, and later login and setter calls write changes
 * back to the same preferences. init must run first because it stores the Context that LoginTask,
 * the setters and parseUrls read. tryLogin runs LoginTask on a background thread but blocks on its
 * result, and fills currentUser and loggedPassword on success. Chain centres parsed from JSON feed
 * the sorted region list, and the active installation and centre come from the selected chain or
 * else the logged-in user.
 */
package app.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.psapp_g2.R;

import com.alralia.gestores.SecretKeyManager;

import network.HttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.AppConfig;
import model.LoginResponse;
import model.Partner;
import model.UrlConfig;
import data.ChainCentre;
import data.ChainInfo;
import account.Member;

// Estado global en memoria guardado desde el arranque de la app.
public class AppSession {
    /**
     * Assigned only while null, so the first init call fixes it; every later preference or
     * resource access goes through it.
     */
    private static Context appContext;
    /**
     * "0" is the unset marker: init loads the saved version only while it still equals "0", and a
     * failed config parse resets it to "0".
     */
    public static String configVersion = "0";
    public static String installationName;
    /**
     * -1 means unset; init reads the saved id only while the field is still -1.
     */
    public static int installationId = -1;
    public static int lastInstallationId;
    public static int chainCode = -1;
    public static String baseUrl;
    public static AppConfig appConfig;
    public static UrlConfig urlConfig;
    public static boolean isSid;
    public static boolean isPassport;
    public static List<Partner> partners;
    public static Member currentUser;
    public static String loggedPassword;
    public static List<ChainInfo> chains = new ArrayList<>();
    public static ChainInfo selectedChain;
    public static List<ChainCentre> chainCentres;
    public static int codeAttemptsBeforeSearch;

    // Inicializa el estado raiz de la app y recupera la configuracion guardada.
    public static void init(Context context){
        SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if(appContext == null){
            appContext = context;
        }
        // Each field is filled only while it holds its unset value (null, -1 or "0"), so calling
        // init again keeps values already changed in memory.
        if (baseUrl == null) baseUrl = appContext.getResources().getString(R.string.url_base);
        if (prefs.contains("NombreInstalacion") && installationName == null) installationName = prefs.getString("NombreInstalacion", "");
        if (prefs.contains("IDInstalacion") && installationId == -1) installationId = prefs.getInt("IDInstalacion", -1);
        // Set after the load, so it matches whatever id init ended with, whether from memory or
        // from preferences.
        lastInstallationId = installationId;
        if (prefs.contains("VersionConfiguracion") && configVersion.equals("0"))
            configVersion = prefs.getString("VersionConfiguracion", "0");
        AppConfig appConf = new AppConfig();
        // A stored config JSON takes priority over resource defaults. If parsing throws, appConfig
        // keeps its previous value (null on a first run) and the version drops back to "0".
        if(prefs.contains("DatosConfiguracion")){
            try {
                JSONObject json = new JSONObject(prefs.getString("DatosConfiguracion", ""));
                appConf.fromJson(json);
                appConfig = appConf;
            } catch (Exception e) {
                configVersion = "0";
                e.printStackTrace();
            }
        } else {
            // With no stored config, builds one from the API URL and the two independence flags in
            // resources; Integer.parseInt throws if those strings are not integers.
            appConf.setApiUrl(appContext.getString(R.string.url_api));
            appConf.setIndependentApp(Integer.parseInt(appContext.getString(R.string.EsAppIndependiente)));
            appConf.setIndependentChainApp(Integer.parseInt(appContext.getString(R.string.EsAppIndependienteCadena)));
            appConfig = appConf;
        }
        // Read again on every call, unlike the guarded fields above.
        isSid = appContext.getResources().getBoolean(R.bool.EsSID);
    }

    // Lanza el login mostrando avisos y devuelve si ha ido bien.
    public static boolean login(Context context, String pass){
        // Delegates with silent set to false, so failures show Toasts; the call blocks just as
        // tryLogin does.
        return tryLogin(context, pass, false);
    }

    public static List<ChainInfo> getChains() { return chains; }
    public static void setSelectedChain(ChainInfo chain) { selectedChain =  chain; }
    public static void setChains(List<ChainInfo> chains) { AppSession.chains = chains; }

    /**
     * Performs the login request off the main thread. tryLogin takes the result through get(),
     * which is why onPostExecute is empty.
     */
    static class LoginTask extends AsyncTask<String, String, String> {
        String password;

        public LoginTask(String pass){
            this.password = pass;
        }

        @Override
        protected String doInBackground(String... strings) {
            // Returns "no" without sending a request when no config has loaded; tryLogin treats
            // that as a quiet failure.
            if (appConfig == null) return "no";
            SharedPreferences prefs = appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            // The query carries the installation id, the remembered email from preferences, the
            // given password and a centre-scoped secret key, each URL-encoded through encodeParam.
            String path = appContext.getString(R.string.ruta_generica) + "login/GetPersonaXEmailPassword?idInstalacion="+installationId+"&email="+encodeParam(prefs.getString("UsuarioRecordado", ""))+"&password="+encodeParam(password)+ "&secretKey="+ encodeParam(new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, appContext).getSecretKey(installationId));
            String url = "https://" + appConfig.getHost() + path;

            // The chain id is added only when the config has a chain, chain login is enabled, and
            // the id is positive.
            if (appConfig.hasChain() && appConfig.isChainLoginEnabled() && appConfig.getChainId() > 0)
                url = url + "&idCadena="+ appConfig.getChainId();

            // The raw response body becomes the task result; tryLogin decides what it means.
            return HttpClient.get(url);
        }

        @Override
        protected void onPostExecute(String result) {}
    }

    /**
     * String.valueOf turns null into the text "null". Java guarantees UTF-8 support, so the catch
     * branch should not run in practice.
     */
    public static String encodeParam(Object value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // Guarda el codigo de cadena actual en memoria y preferencias.
    public static void setChainCode(int value) {
        // Updates memory first, then saves in the background with apply(); appContext must already
        // be set by init.
        chainCode = value;
        SharedPreferences prefs = appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("CodigoCadena", chainCode);
        editor.apply();
    }

    // Lee las URLs de alta y de recordar contrasena.
    public static void parseUrls(String jsonData) {
        if (jsonData != null){
            try {
                // Both keys are required. If either key is missing or the text is not valid JSON,
                // urlConfig becomes an empty UrlConfig instead of keeping its old value.
                JSONObject jSONObject = new JSONObject(jsonData);
                UrlConfig conf = new UrlConfig();
                conf.signUpUrl = jSONObject.getString("URL_DarDeAlta");
                conf.passwordReminderUrl = jSONObject.getString("URL_RecordarCotnrase\u00f1a");
                urlConfig = conf;
            } catch (JSONException e) {
                urlConfig = new UrlConfig();
            }
        } else {
            // A null payload is treated as no connection to the centre, and urlConfig is left as
            // it was.
            Toast.makeText(appContext, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
        }
    }

    // Persiste la configuracion cargada del centro.
    public static void saveConfig(AppConfig config){
        SharedPreferences prefs = appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // Writes the JSON and its version together so the next init finds a matching pair, then
        // updates the in-memory copies.
        edit.putString("DatosConfiguracion", config.toJson());
        edit.putString("VersionConfiguracion", String.valueOf(config.getConfigVersion()));
        edit.apply();
        configVersion = String.valueOf(config.getConfigVersion());
        appConfig = config;
    }

    // Intenta el login con la contrasena dada; con silent a true no muestra avisos.
    public static boolean tryLogin(Context ctx, String pass, boolean silent){
        // get() blocks the calling thread until the background request finishes.
        LoginTask task = new LoginTask(pass);
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            String result = task.execute().get();
            // Outcomes: null means no connection and "null" means a technical problem. "no" or
            // "ko" (any case) fail without a message, and any other text is parsed as a
            // LoginResponse. Every path except a successful response with a member returns false.
            if (result != null){
                if (result.equalsIgnoreCase("null")) {
                    if (!silent)
                        Toast.makeText(ctx, R.string.problemasTecnicos, Toast.LENGTH_LONG).show();
                }
                else if (!result.equalsIgnoreCase("no") && !result.equalsIgnoreCase("ko")){
                    LoginResponse response = new LoginResponse(result);
                    if (response.success) {
                        if (response.member != null) {
                            // Passing the current id back in saves it to preferences.
                            setInstallationId(installationId);
                            currentUser = response.member;
                            loggedPassword = pass;
                            return true;
                        }
                    } else {
                        // A rejected login clears the remembered password, then shows the server's
                        // message unless silent is set.
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("PassRecordado","");
                        edit.apply();
                        if (!silent)
                            Toast.makeText(ctx, response.message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (!silent) {
                Toast.makeText(ctx, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e){
            // Any exception, including an interrupted wait or a failed parse, is logged and
            // reported as a technical problem.
            Log.e("AppSession", "tryLogin", e);
            if (!silent)
                Toast.makeText(ctx, R.string.problemasTecnicos, Toast.LENGTH_LONG).show();
        }

        return false;
    }

    // Guarda el identificador de la instalacion activa.
    public static void setInstallationId(int installationId) {
        AppSession.installationId = installationId;
        SharedPreferences prefs = appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("IDInstalacion",AppSession.installationId);
        edit.apply();
    }

    public static void setInstallationName(String name) {
        AppSession.installationName = name;
        SharedPreferences pref = appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("NombreInstalacion", AppSession.installationName);
        edit.apply();
    }

    public static int getActiveInstallationId(){
        // The selected chain is used only when its installation id is positive; otherwise
        // currentUser is dereferenced, so a user must be logged in.
        return (AppSession.selectedChain != null && AppSession.selectedChain.installationId > 0) ?
                AppSession.selectedChain.installationId : AppSession.currentUser.getInstallationId();
    }

    public static int getActiveCenterCode(){
        // Uses the same test as getActiveInstallationId, so the code and the id always come from
        // the same source.
        return (AppSession.selectedChain != null && AppSession.selectedChain.installationId > 0) ?
                AppSession.selectedChain.centerCode : AppSession.currentUser.getCenter().getCode();
    }

    // Los centros pasaporte de la cadena (respuesta de /api/installations/bychain), ordenados por nombre.
    public static void loadChainCentres(String result) throws JSONException {
        // Throws JSONException on malformed input or a missing key. chainCentres keeps its
        // previous list in that case, because it is assigned only at the end.
        JSONArray jArray = new JSONArray(result);
        JSONObject temp ;
        ChainCentre centre;
        List<ChainCentre> centres = new ArrayList<>();
        for (int i = 0; i < jArray.length(); i++) {
            temp = jArray.getJSONObject(i);
            if (temp.getBoolean("esPasaporte"))
            {
                centre = new ChainCentre();
                centre.name = temp.getString("nomInstalacion");
                centre.id = temp.getInt("idInstalacion");
                centre.region = temp.getString("region");
                centres.add(centre);
            }
        }
        // Orders centres by name, ignoring case.
        Collections.sort(centres, (one, other) -> compareByName(one,other));
        chainCentres = centres;
    }

    private static int compareByName(ChainCentre one, ChainCentre other) {
        return one.name.compareToIgnoreCase(other.name);
    }

    static public List<String> getSortedRegionNames(){
        // Needs loadChainCentres to have run first; returns null rather than an empty list when
        // there are no centres.
        if(chainCentres.size() > 0){
            List<String> names = new ArrayList<>();
            for(ChainCentre item : chainCentres){
                String name = item.getRegions();
                // Only the text before the first comma counts as the region, so "North,Coast"
                // gives "North". Duplicates are skipped before sorting.
                if(item.getRegions().contains(",")){
                    name = item.getRegions().substring(0, (item.getRegions().indexOf(',')));
                }
                if(!names.contains(name)) {
                    names.add(name);
                }
            }
            // Sorts ignoring both accents and case, using AppUtils.removeAccents.
            Collections.sort(names, (l,r) -> compareIgnoringAccents(l,r));
            return names;
        }else{
            return null;
        }
    }

    static private int compareIgnoringAccents(String l, String r){
        String left = AppUtils.removeAccents(l);
        String right = AppUtils.removeAccents(r);
        return  left.compareToIgnoreCase(right);
    }

}
