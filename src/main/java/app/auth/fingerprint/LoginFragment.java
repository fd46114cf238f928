/*
 * Drives the login screen: it fills the credential form with translated labels and session config
 * colours, checks the input, and sends the login request on a BackgroundTask. handleLoginResult
 * turns that result into navigation to UnificadaActivity or MenuCenterActivity, or into an error
 * dialog. When AppSession.isPassport is set, registration, password recovery and the fallback
 * login first go through a two-step picker in centrosList: a region list, then the centres of the
 * chosen region. A failed non-local passport login is retried once as a local login before the
 * error dialog appears. Shared state lives in AppSession and in the "AppPrefs" preferences, and
 * LoginTask blocks a second login while one is pending.
 */
package app.auth.fingerprint;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import tasks.BackgroundTask;
import data.ChainCentre;
import app.config.CodeEntryFragment;
import account.Member;
import model.AppConfig;
import model.LoginResponse;
import network.HttpClient;
import network.NetworkUtils;
import app.session.AppSession;
import app.session.AppUtils;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.Task;
import com.psapp_g2.R;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.activity.WebViewActivity;
import com.alralia.gestores.SecretKeyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment  extends Fragment {



    /**
     * Credential inputs. onCreateView fills them from INITIAL_USER and INITIAL_PASSWORD, and
     * onLoginClicked reads them back.
     */
    private EditText mUsernameView, mPasswordView;

    /**
     * Login currently in flight. attemptLogin returns early while it is non-null.
     * handleLoginResult clears it at the end of every outcome except the passport local retry,
     * which returns before reaching that line.
     */
    BackgroundTask LoginTask=null;
    CheckBox recordarCheck;
    Button loginButton;
    TextView registerLink, recoverPassLink, infoText, loginLabel;
    ProgressBar progressBar;
    /**
     * One list reused for the region step and then the centre step. Its header view takes position
     * 0, so every item position is one past the index into the backing array.
     */
    ListView centrosList;
    /**
     * Header currently attached to centrosList. It is kept so the next picker step can remove it
     * before adding its own; without this, headers would pile up at the top.
     */
    View headerView;
    /**
     * Brought in front of its sibling views whenever a centre is chosen, together with showing the
     * progress bar.
     */
    FrameLayout flLog;

    /**
     * Credentials passed in the fragment arguments under "user" and "password". When both are
     * non-empty, the view logs in automatically as soon as it is created.
     */
    String INITIAL_USER = "";
    String INITIAL_PASSWORD = "";

    /**
     * Set only by onReviewInfo, and only when the review request succeeds. launchReview passes it
     * on as it stands.
     */
    ReviewInfo reviewInfo;
    /**
     * Translation table keyed by numeric label codes. It is read through AppUtils.getLabel and
     * AppUtils.getCustomLabel.
     */
    HashMap<String, String> strings = null;

    /**
     * Login error dialog. It is kept in a field so onDestroyView can dismiss it together with the
     * view.
     */
    AlertDialog dialog;

    /**
     * Loads the translation table and reads the prefilled credentials. Missing arguments leave
     * both values as empty strings, which turns off the automatic login in onCreateView.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        strings = AppUtils.loadTranslations(0, requireContext());
        Bundle bundle = getArguments();
        if (bundle != null) {
            INITIAL_USER = bundle.getString("user", "");
            INITIAL_PASSWORD = bundle.getString("password", "");
        }
    }

    // Fragment

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the views, applies the translated texts and config colours, wires the listeners,
        // and decides whether the help, register and sign-up controls are shown.
        View root = inflater.inflate(R.layout.fragment_credenciales, container, false);

        mUsernameView = (EditText) root.findViewById(R.id.usuario);
        mPasswordView = (EditText) root.findViewById(R.id.password);

        infoText = (TextView) root.findViewById(R.id.infotext);

        recoverPassLink = (TextView) root.findViewById(R.id.linkRecordarPass);
        registerLink = (TextView) root.findViewById(R.id.linkDarAlta);

        recordarCheck = (CheckBox) root.findViewById(R.id.recordar);
        loginButton = (Button) root.findViewById(R.id.btn_entrar);
        progressBar = (ProgressBar) root.findViewById(R.id.pb_log);
        centrosList = (ListView) root.findViewById(R.id.centrosLV);
        flLog=root.findViewById(R.id.fl_log);
        loginLabel=root.findViewById(R.id.TV_iniciarSesion);
        Button altaButton=root.findViewById(R.id.btn_alta);

        ImageView logo=root.findViewById(R.id.loginlogo);
        logo.setImageDrawable(AppUtils.loadIconDrawable(0, getResources(), getContext()));
        // The sign-up and help buttons start hidden. The blocks below reveal them only when a help
        // label or a register URL is configured.
        altaButton.setVisibility(View.GONE);
        root.findViewById(R.id.btn_ayuda).setVisibility(View.GONE);

        // Reloads the table if onCreate left it null.
        if (strings == null) strings = AppUtils.loadTranslations(0, requireContext());

        // Label codes 02001000 to 02001005 give the texts of the form controls. The sign-up button
        // reuses the register link's label.
        mUsernameView.setHint(AppUtils.getLabel(getContext(), "02001000", strings));
        mPasswordView.setHint(AppUtils.getLabel(getContext(), "02001001", strings));
        recordarCheck.setText(AppUtils.getLabel(getContext(), "02001002", strings));
        recoverPassLink.setText(AppUtils.getLabel(getContext(), "02001003", strings));
        loginButton.setText(AppUtils.getLabel(getContext(), "02001004", strings));
        registerLink.setText(AppUtils.getLabel(getContext(), "02001005", strings));
        altaButton.setText(AppUtils.getLabel(getContext(), "02001005", strings));

        // Label 03001000 holds the help page address. If it is missing or empty, the help button
        // stays hidden. openHelp later reads the same label through getCustomLabel.
        String helpUrl = AppUtils.getLabel(getContext(), "03001000", strings);
        if (helpUrl != null && !helpUrl.isEmpty()){
            Button ayudaButton=root.findViewById(R.id.btn_ayuda);
            ayudaButton.setBackgroundColor(AppSession.appConfig.getButtonColor());
            ayudaButton.setTextColor(AppSession.appConfig.getButtonTextColor());
            ayudaButton.setText(AppUtils.getLabel(getContext(), "02001006", strings));
            ayudaButton.setVisibility(View.VISIBLE);
            ayudaButton.setOnClickListener(view1 -> openHelp(view1));
        }

        mUsernameView.setLinkTextColor(AppSession.appConfig.getLinkColor());
        mPasswordView.setLinkTextColor(AppSession.appConfig.getLinkColor());

        loginButton.setTextColor(AppSession.appConfig.getButtonColor());
        loginButton.setBackgroundColor(AppSession.appConfig.getButtonTextColor());

        recoverPassLink.setPaintFlags(recoverPassLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        registerLink.setPaintFlags(recoverPassLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        recordarCheck.setTextColor(AppSession.appConfig.getButtonTextColor());
        loginLabel.setTextColor(AppSession.appConfig.getLinkColor());

        // Uniform auto-size text needs API 26, so older devices keep the fixed size. Here the
        // checkbox text shrinks from 17 dp down to 1 dp, in 1 dp steps, until it fits.
        if (Build.VERSION.SDK_INT >= 26) {
            recordarCheck.setAutoSizeTextTypeUniformWithConfiguration(1, 17, 1, TypedValue.COMPLEX_UNIT_DIP);
        }

        // Replaces the checkbox's default box with icon 116 for checked and icon 115 for
        // unchecked, both scaled to a 20 dp square. The casts assume the loader returns
        // BitmapDrawable instances.
        Bitmap checkOn = ((BitmapDrawable)AppUtils.loadIconDrawable(116, getResources(), getContext())).getBitmap();
        Bitmap checkOff = ((BitmapDrawable)AppUtils.loadIconDrawable(115, getResources(), getContext())).getBitmap();
        int s = Math.round(AppUtils.dpToPx(requireContext(), 20));
        checkOn = Bitmap.createScaledBitmap(checkOn, s, s, true);
        checkOff = Bitmap.createScaledBitmap(checkOff, s, s, true);
        Drawable chOn = new BitmapDrawable(getResources(), checkOn);
        Drawable chOff = new BitmapDrawable(getResources(), checkOff);

        // The checked entry must be added first because StateListDrawable uses the first entry
        // that matches, and the wildcard matches every state. In the reverse order the unchecked
        // icon would always show.
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_checked}, chOn);
        sld.addState(StateSet.WILD_CARD, chOff);

        recordarCheck.setButtonDrawable(sld);

        // All three controls lead into the same handlers used by the dialogs: onLoginClicked,
        // openRegistration and openLoginWeb.
        loginButton.setOnClickListener(view1 -> onLoginButton(view1));
        registerLink.setOnClickListener(v -> onRegisterLink(v));
        recoverPassLink.setOnClickListener(v -> onRecoverPassLink(v));

        mUsernameView.setText(INITIAL_USER);
        mPasswordView.setText(INITIAL_PASSWORD);

        // With no register URL, the link is hidden but keeps its space. With a URL, the link
        // shows, unless the mostrarBotonDarDeAlta resource flag swaps it for the coloured sign-up
        // button.
        if (AppSession.appConfig.getRegisterUrl() == null || AppSession.appConfig.getRegisterUrl().isEmpty()) {
            registerLink.setVisibility(View.INVISIBLE);
        } else {
            registerLink.setVisibility(View.VISIBLE);
            altaButton.setVisibility(View.INVISIBLE);

            if (requireContext().getResources().getBoolean(R.bool.mostrarBotonDarDeAlta)==true){
                registerLink.setVisibility(View.INVISIBLE);
                altaButton.setBackgroundColor(AppSession.appConfig.getButtonColor());
                altaButton.setTextColor(AppSession.appConfig.getButtonTextColor());
                altaButton.setText(requireContext().getString(R.string.darme_de_alta_en_el_centro));
                altaButton.setVisibility(View.VISIBLE);
                altaButton.setOnClickListener(view1 -> onAltaButton(view1));
            }
        }




        // When AppSession.isSid is set, both register controls get a fixed Spanish label in place
        // of the translated one.
        if (AppSession.isSid) {
            registerLink.setText("Inscríbete");
            Button b = (Button) root.findViewById(R.id.btn_alta);
            b.setText("Inscríbete");
        }

        // The automatic login from the arguments passes saveUser true. Because of this, a final
        // failure in passport mode clears the "recordarAuto" preference.
        if (!INITIAL_USER.isEmpty() && !INITIAL_PASSWORD.isEmpty()) {
            attemptLogin(INITIAL_USER, INITIAL_PASSWORD, true);
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        // Dismissing here keeps the error dialog from outliving the view that created it.
        if (dialog != null) dialog.dismiss();
        super.onDestroyView();
    }

    // Async tasks

    class ConfigTask extends AsyncTask<String, String, String> {

        /**
         * CENTER_ID is the installation to fetch. OPEN_MENU decides whether a successful fetch
         * restarts into the menu activity. loginWithCenter passes false and then reads the
         * response itself through get().
         */
        int CENTER_ID; boolean OPEN_MENU;

        public ConfigTask(int cId, boolean menu) {
            CENTER_ID = cId;
            OPEN_MENU = menu;
        }

        @Override
        protected String doInBackground(String... strings1) {
            // Host choice: a non-empty demo resource forces the test host. Otherwise a host set in
            // the session config overrides the url_api resource.
            String host = "https://" + getString(R.string.url_api);
            if (!getString(R.string.demo).isEmpty()) host = "https://pruebasapi.example";
            else if (AppSession.appConfig.getHost() != null && !AppSession.appConfig.getHost().isEmpty()) host = "https://" + AppSession.appConfig.getHost();
            // Requests configuration version 0 for CENTER_ID, using the centre-scoped key from
            // SecretKeyManager, and returns the raw body.
            String response = HttpClient.get(host+ getString(R.string.ruta_generica)+ "InstalacionesApp/GetConfiguracionInstalacionApp?secretKey="+new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, getContext()).getSecretKey() +"&versionConfiguracion=0&idInstalacion=" + CENTER_ID);
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                // An empty body, or the literal "KO", counts as failure. It shows a toast and
                // sends the user back to code entry; the cast assumes the host activity is
                // UnificadaActivity.
                if (!response.isEmpty() && !response.equals("KO")) {
                    JSONObject o=new JSONObject(response);

                    AppConfig config=new AppConfig();
                    config.fromJson(o.getJSONObject("Configuracion"));
                    // The config is stored in the session before any navigation, so the menu
                    // activity started below can read it.
                    AppSession.saveConfig(config);

                    // With OPEN_MENU, the current activity finishes and the menu starts in a
                    // cleared task, so back navigation cannot return here. The early return skips
                    // hiding the progress bar.
                    if(OPEN_MENU){
                        requireActivity().finish();
                        Intent intent = new Intent(getContext(), MenuCenterActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        return;
                    }
                } else {
                    Toast.makeText(getContext(), "Ha ocurrido un error", Toast.LENGTH_SHORT).show();
                    ((UnificadaActivity)requireActivity()).replaceFragment(new CodeEntryFragment(), "codigo");
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getContext(), "No se ha podido cargar la aplicación, por favor, contacte con su centro", Toast.LENGTH_SHORT).show();
            }
            // Reached after a config is stored without menu navigation, or after a JSON error.
            progressBar.setVisibility(View.GONE);
        }
    }


    /**
     * Shows the region list; a region tap swaps in that region's centres. A centre tap fetches
     * that centre's config and opens the web view with its login or registration URL, chosen by
     * alta.
     */
    public void showCenterPicker(Intent i, boolean alta) {

        // The returned array has the same order as the adapter, so regiones[pos - 1] is the tapped
        // region.
        String[] regiones = showRegions();
        centrosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Second step of the picker. It turns the tapped row into a centre, fills the intent
            // extras and fetches that centre's config.
            private void onCenterClick(String[] nombres, Intent intent, boolean altaCentro, AdapterView<?> parent, View view, int pos, long id) {

                //Si clicka header no hace nada
                if (pos == 0) return;

                progressBar.setVisibility(View.VISIBLE);
                flLog.bringToFront();

                ChainCentre ai = null;
                // The centre is found by name. If two centres share a name, the last match wins,
                // because the loop keeps overwriting ai.
                for (ChainCentre centre : AppSession.chainCentres) if (centre.getName().equals(nombres[pos - 1])) ai = centre;

                // These extras are read later: fetchCentreConfig reads idinstalacion, and
                // handleConfigResponse reads alta to pick the URL.
                intent.putExtra("idinstalacion", ai.getId()); // id del centro
                intent.putExtra("alta", altaCentro);
                intent.putExtra("quitarMenu", true);

                // The fetched body is passed from doInBackground to onPostExecute through the
                // field x.
                BackgroundTask backgroundTask = new BackgroundTask(requireActivity()) {

                    String x;

                    @Override
                    public void doInBackground() {
                        x= fetchCentreConfig(intent);
                    }

                    @Override
                    public void onPostExecute() {
                        handleConfigResponse(x, intent);
                    }

                };
                backgroundTask.execute();
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                //Si clicka header no hace nada
                if (pos == 0) return;

                // Centers of the selected region
                List<ChainCentre> centros = new ArrayList<>();
                // Example: the header sits at 0 and the regions are [A, B]. A tap at position 2
                // selects B, and the centres whose region list contains B are kept in session
                // order.
                for (ChainCentre centre : AppSession.chainCentres) if (centre.getRegions().contains(regiones[pos - 1])) centros.add(centre);

                String[] nombres = new String[centros.size()];
                int n = 0;
                for (ChainCentre centro : centros) nombres[n++] = centro.getName();

                // Rows use the config's button text colour and are centred, matching the region
                // list.
                ArrayAdapter<String> cla = new ArrayAdapter<String>(requireContext(), R.layout.simple_text_letra_navigation, nombres){
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        TextView tv = (TextView) super.getView(position, convertView, parent);
                        tv.setTextColor(AppSession.appConfig.getButtonTextColor());
                        tv.setGravity(Gravity.CENTER);
                        return tv;
                    }
                };

                // The region header is removed before the centre header is added, so only one
                // header occupies position 0.
                centrosList.removeHeaderView(headerView);
                View header = getLayoutInflater().inflate(R.layout.header_centros_pasaporte, centrosList, false);
                TextView textView=header.findViewById(R.id.text_header);
                textView.setText("SELECCIONA EL CENTRO");
                textView.setTextColor(AppSession.appConfig.getHeaderTextColor());
                textView.setBackgroundColor(AppSession.appConfig.getButtonTextColor());
                centrosList.addHeaderView(header);
                centrosList.setVisibility(View.VISIBLE);
                centrosList.setAdapter(cla);
                headerView=header;
                synchronized (centrosList) {
                    centrosList.notify();
                }

                // Replaces this listener, so the next tap on the list is handled as a centre
                // choice rather than a region choice.
                centrosList.setOnItemClickListener((parent2, view2, pos2, id2) -> onCenterClick(nombres, i, alta, parent2, view2, pos2, id2));
            }
        });

    }

    // Helpers

    public String fetchCentreConfig(Intent intent) {
        // Reads the installation id from the intent extras and returns the raw config response.
        // Unlike ConfigTask, the host comes only from the session config.
        int INSTALACION_ID= intent.getExtras().getInt("idinstalacion");
        String KEY=new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, getContext()).getSecretKey();
        String url = HttpClient.get("https://"+AppSession.appConfig.getHost()+getString(R.string.ruta_generica) + "InstalacionesApp/GetConfiguracionInstalacionApp?versionConfiguracion="+0+"&idInstalacion=" + INSTALACION_ID+"&secretKey="+KEY);

        return url;
    }

    /**
     * A null response only hides the progress bar. Code 202 or 403 shows a dialog that restarts
     * into FullLoginActivity. Any other code opens the intent with the centre's login or register
     * URL. A parse failure shows a toast.
     */
    public void handleConfigResponse(String response, Intent intent) {
        if(response!=null){
            try {
                AppConfig appConfig = new AppConfig();
                JSONObject o2 = new JSONObject(response);

                // Code goes through toString before parsing, so it is read the same way whether
                // the JSON holds a number or a string.
                int code = Integer.parseInt(o2.get("Code").toString());
                if (code != 202 && code != 403 ) {
                    appConfig.fromJson(o2.getJSONObject("Configuracion"));

                    if (intent.getExtras().getBoolean("alta")) {
                        intent.putExtra("ir", appConfig.getRegisterUrl());
                    } else {
                        intent.putExtra("ir", appConfig.getLoginUrl());
                    }
                    startActivity(intent);
                }else {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(getContext());

                    builder2.setTitle(getString(R.string.Aviso));
                    builder2.setMessage("Este club todavía no tiene disponible la nueva App FitZone. \nEstamos trabajando en ello y en breve tendrás acceso. \nMientras tanto puedes seguir usando el acceso desde la Web");
                    // The dialog cannot be cancelled, so the accept button, which leads to
                    // FullLoginActivity, is the only way out.
                    builder2.setCancelable(false);
                    builder2.setPositiveButton(R.string.aceptar, (dialog, which) -> goToFullLogin(dialog, which));
                    AlertDialog dialog2=builder2.create();
                    dialog2.show();
                }
            } catch (Exception e) {
                Toast.makeText(getContext(), "Ha ocurrido un error. Inténtalo más tarde", Toast.LENGTH_SHORT).show();
            }
        }
        progressBar.setVisibility(View.GONE);
    }

    private static void dismissAppInfo(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Used by the app info dialog's negative button. The RuntimeException it throws is not caught
     * in this class.
     */
    private static void throwTestCrash(DialogInterface dialog, int which) {
        throw new RuntimeException("Test Crash");
    }

    private static void dismissErrorDialog (DialogInterface d, int w) {
        d.dismiss();
    }

    /**
     * Clears the task, so the login flow cannot be reached again with back navigation from
     * FullLoginActivity.
     */
    private void goToFullLogin(DialogInterface dialog, int which) {
        Intent intent = new Intent(getActivity(), FullLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    // Custom

    private void loginFromForm(String user, String pass) {
        // Form logins pass saveUser false, unlike the automatic login from the arguments.
        attemptLogin(user, pass, false);
    }

    private void onRecoverPassButton(DialogInterface dialog, int which) {
        dialog.dismiss();
        openLoginWeb();
    }

    /**
     * Opens the centre web page from label 03001001 in the web view. The error dialog offers this
     * only when that label is non-empty.
     */
    private void openCentreWeb(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("tipoRedireccion", 2);
        intent.putExtra("ir", AppUtils.getCustomLabel("03001001", strings));
        intent.putExtra("quitarMenu", true);
        startActivity(intent);
    }

    /**
     * Dismisses the error dialog, then starts the region and centre picker so the login can be
     * repeated against one chosen centre.
     */
    private void loginIndividual(String user, String pass, DialogInterface dialog, int which) {
        dialog.dismiss();
        showLoginCenterPicker(user, pass);
    }

    /**
     * Starts the review flow with the info fetched earlier. reviewInfo is set only if that request
     * finished successfully before this tap.
     */
    private void launchReview (ReviewManager manager, DialogInterface dialog, int which) {
        dialog.dismiss();
        Task<Void> flow = manager.launchReviewFlow(requireActivity(), reviewInfo);
        flow.addOnCompleteListener(result -> onReviewFlowComplete(result));
    }

    /**
     * Reads label 03001000, the same label that made the help button visible.
     */
    private void openHelp(View view) {
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("tipoRedireccion", 2);
        intent.putExtra("ir", AppUtils.getCustomLabel("03001000", strings));
        intent.putExtra("quitarMenu", true);
        startActivity(intent);
    }

    // Handlers

    private void showAppInfo() {
        // Builds a diagnostic dialog with the app version, API routes, package name and
        // installation id. The review request starts at the same moment, so its result may already
        // be ready when Review is tapped.
        PackageInfo pInfo = null;
        try {
            pInfo = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ReviewManager reviewManager = ReviewManagerFactory.create(requireContext());
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(result -> onReviewInfo(result));

        // Each line of the message is a label resource followed by its value.
        String version = getString(R.string.version_app) + pInfo.versionName + "\nRuta api: "
                + AppSession.appConfig.getHost() +
                "\n" + getString(R.string.version_api)+ getString(R.string.ruta_generica) +
                "\nRuta apibase: " + getString(R.string.url_apibase) +
                "\nPackage: " + requireContext().getPackageName() + "\n" + getString(R.string.version_code) + pInfo.versionCode + "\n";

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.idInstalacion) + AppSession.appConfig.getInstallationId())
                .setMessage(version)
                .setCancelable(false)
                .setPositiveButton(R.string.atras, (dialog, which) -> dismissAppInfo(dialog, which))
                .setNeutralButton("Review", (dialog, which) -> launchReview(reviewManager, dialog, which))
                .setNegativeButton("Crashlytics", (dialog, which) -> throwTestCrash(dialog, which));
        android.app.AlertDialog alg = builder.create();
        alg.show();
    }

    /**
     * Runs on completion of the flow and does not inspect the task result.
     */
    private void onReviewFlowComplete(Task<Void> reviewResult) {
        Toast.makeText(getContext(), "(Rating: launchReviewFlow() success)", Toast.LENGTH_SHORT).show();
    }

    /**
     * A failed request leaves reviewInfo as it was.
     */
    private void onReviewInfo(Task<ReviewInfo> result) {
        if (result.isSuccessful()) {
            reviewInfo = result.getResult();
        }
    }

    private void onLoginButton (View view) {
        onLoginClicked();
    }

    private void onRegisterLink (View view) {
        openRegistration();
    }

    private void onRecoverPassLink (View view) {
        openLoginWeb();
    }

    /**
     * The sign-up button and the register link both lead to openRegistration.
     */
    private void onAltaButton(View view) {
        openRegistration();
    }

    // Launch unificada

    public String requestLogin (String username, String password, boolean chain, boolean local) {
        // Builds the login query for AppSession.installationId, with the trimmed email and
        // password URL-encoded, and returns the raw response body.
        String KEY=new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, getContext()).getSecretKey(AppSession.installationId);
        String request = "https://"+ AppSession.appConfig.getHost() + getString(R.string.ruta_generica) + "login/GetPersonaXEmailPassword?" +
                "idInstalacion=" + AppSession.installationId + "&email=" + AppSession.encodeParam(username.trim()) + "&password=" + AppSession.encodeParam(password.trim()) + "&secretKey="+KEY;

        // The chain id is added only for a non-local login when the config has a chain with a
        // positive id. Example: with chain true, local false and chain id 12, "&idCadena=12" is
        // appended; the same call with local true sends no chain id.
        if (!local && chain && AppSession.appConfig.hasChain() && AppSession.appConfig.getChainId() > 0) {
            request += "&idCadena=" + AppSession.appConfig.getChainId();
        }

        return HttpClient.get(request);
    }

    public void handleLoginResult (String response, String user, String pass, boolean chain, boolean saveUser, boolean local) {
        // Turns the raw login response into navigation, a local retry or the error dialog. The
        // local flag marks a login aimed at a single installation, and it is saved as "LoginLocal"
        // on success.
        LoginResponse lr = new LoginResponse(response);

        progressBar.setVisibility(View.INVISIBLE);

        if (lr.success) {

            SharedPreferences prefs = requireContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor=prefs.edit();
            editor.putBoolean("LoginLocal", local);
            editor.apply();

            // A successful response with no member does nothing more than clear LoginTask at the
            // end, and the progress bar stays hidden.
            Member m = lr.member;


            if (m != null) {

                AppSession.currentUser = m;
                AppSession.loggedPassword = pass;


                // Captured before the passport branch, so a change of installation can be detected
                // below.
                int prevInstallationId = AppSession.appConfig.getInstallationId();
                // In passport mode, the member's installation becomes the session's. The
                // first-time flag for the current chain id is also set, which forces the
                // UnificadaActivity path below.
                if (AppSession.isPassport) {
                    progressBar.setVisibility(View.VISIBLE);
                    AppSession.setInstallationId(m.installationId);
                    AppSession.appConfig.setInstallationId(AppSession.installationId);
                    SharedPreferences.Editor sh = prefs.edit();
                    sh.putBoolean("PRIMERAVEZCADENA" + AppSession.appConfig.getChainId(), true);
                    sh.apply();
                }

                // UnificadaActivity opens with the raw response when the installation changed or
                // the chain's first-time flag is set. Otherwise the menu opens in a cleared task.
                // Example: previous id 5 and member id 7 lead to UnificadaActivity, while the same
                // id with the flag unset leads to the menu.
                if(AppSession.appConfig.getInstallationId()!=prevInstallationId||prefs.getBoolean("PRIMERAVEZCADENA" + AppSession.appConfig.getChainId(), false)){

                    Intent intent = new Intent(getContext(), UnificadaActivity.class);
                    intent.putExtra("personaRecarga", response);

                    startActivity(intent);


                }else {
                    Intent intent = new Intent(getContext(), MenuCenterActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }

                // getActivity returns null once the fragment is detached, so finish is called only
                // when a host is present.
                if(getActivity()!=null){
                    getActivity().finish();
                }

            }
        } else {
            if (AppSession.isPassport && !local) {
                // Retry as a local login; the running task stays set until the retry finishes
                BackgroundTask backgroundTask = new BackgroundTask(requireActivity()) {
                    String x;
                    @Override
                    public void doInBackground() {

                        x = requestLogin(user, pass, chain, true);
                    }
                    @Override
                    public void onPostExecute(){
                        handleLoginResult(x, user, pass, chain, saveUser, true);
                    }
                };
                backgroundTask.execute();
                return;
            } else {


                // After the final failure of a passport login that had saveUser set, the
                // "recordarAuto" preference is cleared.
                if(AppSession.isPassport && saveUser){
                    SharedPreferences prefs = requireContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor=prefs.edit();
                    editor.putBoolean("recordarAuto", false);
                    editor.apply();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                // Labels 02001008 and 02001009 give the error title and message. The positive
                // button reuses the recover-password label.
                builder.setTitle(AppUtils.getLabel(getContext(), "02001008", strings)).setMessage(AppUtils.getLabel(getContext(), "02001009", strings)).setCancelable(false)
                        .setNeutralButton(R.string.cerrar, (dialog, which) -> dismissErrorDialog(dialog, which))
                        .setPositiveButton(AppUtils.getLabel(getContext(), "02001003", strings), (dialog, which) -> onRecoverPassButton(dialog, which));


                String webUrl = AppUtils.getCustomLabel("03001001", strings);
                if (webUrl != null && !webUrl.isEmpty()) {
                    // A dialog has only one negative button, so in passport mode the
                    // individual-centre login set below replaces this centre web button.
                    builder.setNegativeButton(AppUtils.getCustomLabel("02001007", strings), (dialog, which) -> openCentreWeb(dialog, which));
                }

                if(AppSession.isPassport){
                    builder.setNegativeButton("Intentar login en centro individual", (dialog, which) -> loginIndividual(user, pass, dialog, which));

                }

                // Kept in the field so onDestroyView can dismiss it.
                dialog = builder.create();
                dialog.show();
            }
        }
        // Cleared last, so attemptLogin accepts a new login only after this result has been
        // handled.
        LoginTask = null;
    }



    // Interface

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager =(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * First picker step: hides the keyboard, clears the field errors and fills centrosList with
     * the sorted region names under a region header. The returned array matches the adapter order,
     * so a tap at position p maps to index p - 1.
     */
    public String[] showRegions() {
        hideKeyboard(requireContext(), requireView());

        mUsernameView.setError(null);
        mPasswordView.setError(null);

        centrosList.setAdapter(null);

        List<String> regiones=AppSession.getSortedRegionNames();

        ArrayAdapter<String> cla = new ArrayAdapter<String>(getContext(), R.layout.simple_text_letra_navigation, regiones){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTextColor(AppSession.appConfig.getButtonTextColor());
                tv.setGravity(Gravity.CENTER);
                return tv;
            }
        };


        // Any header from an earlier step is removed before the new region header is added.
        centrosList.removeHeaderView(headerView);
        centrosList.setAdapter(cla);
        synchronized (centrosList) {
            centrosList.notifyAll();
        }


        View header = getLayoutInflater().inflate(R.layout.header_centros_pasaporte, centrosList, false);
        TextView textView=header.findViewById(R.id.text_header);
        textView.setText("SELECCIONA LA REGIÓN");
        textView.setTextColor(AppSession.appConfig.getHeaderTextColor());
        textView.setBackgroundColor(AppSession.appConfig.getButtonTextColor());
        centrosList.addHeaderView(header);



        centrosList.setVisibility(View.VISIBLE);
        headerView=header;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        String rString[]=new String[0];
        return regiones.toArray(rString);
    }

    public void hideCenters () {
        if (centrosList.getVisibility() == View.VISIBLE) {
            centrosList.setVisibility(View.GONE);
        }
    }

    // Intents

    public void openLoginWeb() {

        // In passport mode, the login page depends on the centre picked in showCenterPicker.
        // Otherwise the session config's login URL opens directly.
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("tipoRedireccion", 2);

        if (AppSession.isPassport) {
            showCenterPicker(intent, false);
        } else {
            intent.putExtra("ir", AppSession.appConfig.getLoginUrl());
            intent.putExtra("quitarMenu", true);
            startActivity(intent);
        }
    }

    public void openRegistration() {

        // Same routing as openLoginWeb, but with the register URL, and alta set to true for the
        // picker.
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("tipoRedireccion", 2);

        if (AppSession.isPassport) {
            showCenterPicker(intent, true);
        } else {
            intent.putExtra("ir", AppSession.appConfig.getRegisterUrl());
            intent.putExtra("quitarMenu", true);
            startActivity(intent);
        }

    }

    /**
     * Same two-step picker as showCenterPicker. A centre tap logs in against that centre with the
     * given credentials instead of opening a web page.
     */
    public void showLoginCenterPicker (String user, String pass) {

        String[] regiones = showRegions();

        centrosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            private void onCenterClick(String[] nombres, String centroUser, String centroPass, AdapterView<?> parent, View view, int pos, long id) {

                //Si clicka header no hace nada
                if (pos == 0) return;

                progressBar.setVisibility(View.VISIBLE);
                flLog.bringToFront();


                ChainCentre ai = null;
                // The centre is found by name, and with duplicate names the last match wins.
                // loginWithCenter then gets the resolved centre.
                for (ChainCentre centre : AppSession.chainCentres) if (centre.getName().equals(nombres[pos - 1])) ai = centre;
                loginWithCenter(ai, centroUser, centroPass);
                // The list is hidden after loginWithCenter returns, whether or not the login
                // started.
                centrosList.setVisibility(View.GONE);
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                //Si clicka header no hace nada
                if (pos == 0) return;

                // Centers of the selected region
                List<ChainCentre> centros = new ArrayList<>();
                for (ChainCentre centre : AppSession.chainCentres) if (centre.getRegions().contains(regiones[pos - 1])) centros.add(centre);

                String[] nombres = new String[centros.size()];
                int n = 0;
                for (ChainCentre centro : centros) nombres[n++] = centro.getName();

                ArrayAdapter<String> cla = new ArrayAdapter<String>(getContext(), R.layout.simple_text_letra_navigation, nombres){
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        TextView tv = (TextView) super.getView(position, convertView, parent);
                        tv.setTextColor(AppSession.appConfig.getButtonTextColor());
                        tv.setGravity(Gravity.CENTER);
                        return tv;
                    }
                };

                centrosList.removeHeaderView(headerView);
                View header = getLayoutInflater().inflate(R.layout.header_centros_pasaporte, centrosList, false);
                TextView textView=header.findViewById(R.id.text_header);
                textView.setText("SELECCIONA EL CENTRO");
                textView.setTextColor(AppSession.appConfig.getHeaderTextColor());
                textView.setBackgroundColor(AppSession.appConfig.getButtonTextColor());
                centrosList.addHeaderView(header);
                centrosList.setVisibility(View.VISIBLE);
                centrosList.setAdapter(cla);
                headerView=header;
                synchronized (centrosList) {
                    centrosList.notify();
                }

                // user and pass are captured from the enclosing method for the centre step.
                centrosList.setOnItemClickListener((parent2, view2, pos2, id2) -> onCenterClick(nombres, user, pass, parent2, view2, pos2, id2));
            }
        });
    }

    /**
     * Loads the chosen centre's config, switches the session's installation id and name to that
     * centre, then starts a local login. handleLoginResult processes the result with the checkbox
     * state as saveUser.
     */
    public void loginWithCenter(ChainCentre activity, String user, String pass) {
        progressBar.setVisibility(View.VISIBLE);
        flLog.bringToFront();
        try {
            // get() waits on the calling thread for ConfigTask's result. With OPEN_MENU false, the
            // task itself only stores the config and hides the progress bar.
            String response = new ConfigTask(activity.getId(), false).execute().get();
            AppConfig config = new AppConfig();
            JSONObject o = new JSONObject(response);
            // Configuracion is parsed from its string form into a local config, which is used only
            // for its chain flag.
            o = new JSONObject(o.get("Configuracion").toString());
            config.fromJson(o);
            AppSession.setInstallationId(activity.getId());
            AppSession.appConfig.setInstallationId(activity.getId());
            AppSession.setInstallationName(activity.getName());
            AppSession.appConfig.setName(activity.getName());

            BackgroundTask backgroundTask = new BackgroundTask(requireActivity()) {
                String x;
                @Override
                public void doInBackground() {

                    x = requestLogin(user, pass, config.hasChain(), true);
                }
                @Override
                public void onPostExecute(){
                    handleLoginResult(x, user, pass, config.hasChain(), recordarCheck.isChecked(), true);
                }
            };
            // Registered as LoginTask, so attemptLogin ignores form logins until this one has been
            // handled.
            LoginTask = backgroundTask;
            backgroundTask.execute();

        } catch (Exception e) {
            Toast.makeText(getContext(), "Ha ocurrido un error. Inténtalo más tarde", Toast.LENGTH_SHORT).show();
        }

        // The picker is emptied whether or not the login started.
        centrosList.setAdapter(null);
        synchronized (centrosList) {
            centrosList.notifyAll();
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Reads and sanitizes both fields. A fixed diagnostic user and password pair, compared
     * ignoring case, opens the app info dialog instead of logging in.
     */
    public void onLoginClicked () {

        String user = AppUtils.sanitizeCredential(mUsernameView.getText().toString());
        String pass = AppUtils.sanitizeCredential(mPasswordView.getText().toString());
        if (user.equalsIgnoreCase("devinfo") && pass.equalsIgnoreCase("devinfo1")) {
            showAppInfo();
        } else {
            // The user, the password passed through AppUtils.encryptPassword, and the remember
            // flags are stored before the connectivity check, so they are saved even when offline.
            SharedPreferences prefs = requireContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor=prefs.edit();
            editor.putString("UsuarioRecordado", user);
            editor.putString("PassRecordado", AppUtils.encryptPassword(pass));
            editor.putBoolean("recordarUser", true);
            editor.putBoolean("recordarPass", recordarCheck.isChecked());
            editor.putBoolean("recordarAuto", recordarCheck.isChecked());
            editor.apply();

            if (NetworkUtils.isOnline(getContext())){
                loginFromForm(user, pass);
            }else{
                Toast.makeText(getContext(), R.string.NoHayInternet, Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Checks both fields and starts the network login, unless a login is already pending in
     * LoginTask.
     */
    private void attemptLogin (String user, String pass, boolean saveUser) {

        if (LoginTask != null) return;

        progressBar.setVisibility(View.VISIBLE);
        View focusView = null;
        boolean cancel=false;

        mUsernameView.setError(null);
        mPasswordView.setError(null);

        // Check for a valid password.
        if (pass.isEmpty()) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        }

        // The user check runs second, so when both fields are empty, focus ends on the user field.
        if (user.isEmpty()) {
            mUsernameView.setError(getString(R.string.error_field_required));
            focusView = mUsernameView;
            cancel = true;
        }

        // On a validation error, the progress bar shown above is hidden again and no task starts.
        if (cancel) {
            progressBar.setVisibility(View.INVISIBLE);
            focusView.requestFocus();

        } else {
            progressBar.setVisibility(View.VISIBLE);
            BackgroundTask backgroundTask = new BackgroundTask(requireActivity()) {
                String x;
                @Override
                public void doInBackground() {
                    // A form login is not local, so requestLogin may add the chain id.
                    x = requestLogin(user, pass, AppSession.appConfig.hasChain(), false);
                }

                @Override
                public void onPostExecute(){
                    handleLoginResult(x, user, pass, AppSession.appConfig.hasChain(), saveUser, false);
                }
            };
            // Assigned before execute, so a second tap cannot start another login.
            LoginTask = backgroundTask;
            backgroundTask.execute();
        }
    }

    @Override
    public void onPause(){
        // The picker is hidden on every pause, and it stays hidden until a picker call makes it
        // visible again.
        centrosList.setVisibility(View.GONE);
        super.onPause();
    }

}
