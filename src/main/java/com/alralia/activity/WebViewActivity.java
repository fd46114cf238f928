/*
 * Shows portal pages in a WebView. The start URL comes from the launching intent. onCreate builds
 * that URL and passes it to setupWebView. setupWebView either loads it directly or runs
 * fetchJwtToken off the main thread and then calls loadAuthenticatedUrl, which loads the page with
 * a bearer header. For each navigation, AppWebViewClient decides whether to close the activity,
 * download through DownloadFileTask, or load the page with or without the token.
 * CustomChromeClient handles fullscreen video, pop-up windows and the file chooser; the chooser's
 * result returns through onActivityResult. The jwtToken field is shared: fetchJwtToken caches it,
 * and later loads and downloads reuse it.
 */
package com.alralia.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.session.AppSession;
import app.session.AppUtils;

import base.BaseActivity;

import network.HttpClient;
import tasks.BackgroundTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfHttpClient;
import com.psapp_g2.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class WebViewActivity extends BaseActivity {
    /**
     * A "file:" URI string for the temporary JPEG prepared for the camera in onShowFileChooser.
     * onActivityResult falls back to it when the returned intent carries no data URI.
     */
    private String photoPath;
    /**
     * The WebView's own user agent, captured before setupWebView may replace it. Navigations to
     * URLs containing "youtube" restore it.
     */
    String defaultUserAgent;
    public ProgressBar progressBar;
    /**
     * Single-URI upload callback, read only in the pre-Lollipop branch of onActivityResult. When
     * it is null, that branch returns without delivering anything.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * The pending multi-URI callback handed over by onShowFileChooser. onActivityResult passes it
     * the chosen URIs (or null on cancel) and then clears it.
     */
    private ValueCallback<Uri[]> uploadMessageArray;
    /**
     * Kept as a field so onBackPressed can ask whether a fullscreen custom view is showing and
     * close it before touching navigation history.
     */
    private CustomChromeClient chromeClient;

    /**
     * Bearer token for the portal. onCreate sets it to the empty string, and an empty value means
     * "not fetched yet" in every check. fetchJwtToken stores it after a successful login call.
     */
    private String jwtToken;

    private WebView webView;
    /**
     * Configures the WebView, attaches both clients and the download listener, and adjusts the URL
     * for some hosts. A URL containing "integration=true" is loaded only after a token is fetched
     * in the background; any other URL is validated and loaded directly.
     */
    private void setupWebView(String url) {
        webView.setWebViewClient(new AppWebViewClient());

        chromeClient = new CustomChromeClient();

        webView.setWebChromeClient(chromeClient);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setBackgroundColor(Color.parseColor("#FFFFFF"));

        WebSettings settings = webView.getSettings();


        settings.setJavaScriptEnabled(true);
        // Form data is not remembered and file URLs are not readable by pages.
        settings.setSaveFormData(false);
        settings.setAllowFileAccess(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);

        settings.setDomStorageEnabled(true);


        //El zoom
        settings.setLoadWithOverviewMode(true);
        // Wide viewport together with overview mode makes a page start fully zoomed out to fit the
        // screen width.
        settings.setUseWideViewPort(true);

        //no bloquear las cargas de red
        settings.setBlockNetworkLoads(false);



        // Scripts cannot open windows on their own, but multiple windows are supported. Window
        // requests that WebView accepts therefore reach CustomChromeClient.onCreateWindow instead
        // of replacing the current page.
        settings.setJavaScriptCanOpenWindowsAutomatically(false);

        settings.setSupportMultipleWindows(true);


        // Captured before any override, so the youtube branch of shouldOverrideUrlLoading can
        // switch back to the real user agent.
        defaultUserAgent = settings.getUserAgentString();
        // The match is case-insensitive. URLs containing "misventajas" get a fixed desktop browser
        // user agent for the rest of this WebView's life, until a youtube navigation resets it.
        if (url.toLowerCase().contains("misventajas"))
            settings.setUserAgentString("Mozilla/5.0 (X11; U; Linux i686; en-ES; rv:1.9.0.4) Gecko/20100101 Firefox/4.0");


        // Every download the page triggers goes to handleDownload. That method chooses between the
        // authenticated in-app download and an external viewer.
        webView.setDownloadListener((url1, userAgent, contentDisposition, mimetype, contentLength) -> {
            WebViewActivity.this.handleDownload(url1, userAgent, contentDisposition, mimetype, contentLength);
        });



        // Adds the device language as the "idioma" query parameter, using the first two letters of
        // the locale language. For example, "es" gives "?idioma=es", or "&idioma=es" when a query
        // already exists; "fil" would give "fi".
        if (url.toLowerCase().contains("clubportal.example"))
            url= Uri.parse(url).buildUpon().appendQueryParameter("idioma",
                    Locale.getDefault().getLanguage().substring(0,2)).toString();




        // Integration URLs need a token before the first load. The progress bar is shown here and
        // is hidden later by onPageFinished.
        if (url.toLowerCase().contains("integration=true")) {
            progressBar.setVisibility(View.VISIBLE);
            // A separate variable is needed because url may have been reassigned above, and the
            // anonymous task can only capture an effectively final value.
            String finalUrl = url;
            BackgroundTask task = new BackgroundTask(this) {
                // Carries the [url, token] pair from the task's background step to its completion
                // step.
                String[] result;
                @Override
                public void doInBackground() {
                    result = fetchJwtToken(finalUrl);
                }

                @Override
                public void onPostExecute() {
                    // Runs after the fetch. A missing token or the "NO TOKEN" value closes the
                    // activity instead of loading.
                    loadAuthenticatedUrl(result);
                }
            };
            task.execute();
        } else {
            try {
                // Used as a syntax check only. A URISyntaxException skips loading entirely, while
                // a URL that parses but fails the two validators is replaced by about:blank.
                new URI(url);
                if (URLUtil.isValidUrl(url) && Patterns.WEB_URL.matcher(url).matches()) {
                    webView.loadUrl(url);
                } else {
                    webView.loadUrl("about:blank");
                }

            } catch (
                    URISyntaxException e) {
                e.printStackTrace();

            }


        }
    }

    /**
     * Creates an empty JPEG file named img_yyyyMMdd_HHmmss_ plus a generated part, so two calls in
     * the same second still get distinct files. It goes in the app-specific external Pictures
     * directory; if that directory is null, createTempFile uses the default temp directory.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                getExternalFilesDir(Environment.DIRECTORY_PICTURES)      /* directory */
        );
    }

    /**
     * Routes every navigation of the main WebView. After a page loads, it injects CSS on selected
     * pages and hides the progress bar.
     */
    private class AppWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // All checks run on the lowercased URL. On these login, sign-up and booking pages the
            // portal's header, footer and language selector are hidden by injected CSS.
            if (url.toLowerCase().contains(".clubportal.example/oficinavirtual/") ||
                    url.toLowerCase().contains(".clubportal.example/public/") ||
                    url.toLowerCase().contains("?recordarcontrasenia=1") ||
                    url.toLowerCase().contains("/public/recordar.aspx") ||
                    url.toLowerCase().contains("/loginmigracion/index") ||
                    url.toLowerCase().contains("/public/procesoalta/procesodealta.aspx") ||
                    url.toLowerCase().contains("/public/procesoalta/pasoseleccioncuota.aspx") ||
                    url.toLowerCase().contains("/public/procesoalta/pasodatospersonales.aspx") ||
                    url.toLowerCase().contains("/public/procesoalta/pasoresumencompra.aspx") ||
                    url.toLowerCase().contains("/reservas/actividadesagrupaciones") ||
                    url.toLowerCase().contains("/reservas/actividadeslibrespublic")||
                    url.toLowerCase().contains("/reservas/selectorcentros")||
                    url.toLowerCase().contains("/reservas/actividadeslibreshorarioszonas")
            ) {
                // Any failure while building or running the injection is printed and ignored. The
                // page stays as loaded, and the progress bar is still hidden below.
                try{
                    // Load the CSS that you want to inject
                    InputStream inputStream = new ByteArrayInputStream((
                            "" +
                                    " #footer {display: none;} " +
                                    " body.sticky-menu-active #header {position: relative !important; display: none !important;} " +
                                    " #header {display: none;} " +
                                    "#idiomas { display: none; } " +
                                    " .sticky-menu-active { padding-top: 0px !important; } " +
                                    "").getBytes(StandardCharsets.UTF_8.name()));

                    // For a ByteArrayInputStream, available() returns every remaining byte, so
                    // this single read copies the whole CSS text into the buffer.
                    byte[] buffer = new byte[inputStream.available()];
                    inputStream.read(buffer);
                    inputStream.close();
                    // The CSS is Base64 encoded so its quotes and braces cannot break the
                    // JavaScript string literal. The script decodes it with window.atob.
                    String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);

                    // Create new style element which will include the loaded CSS
                    String js = "javascript:(function() {" +
                            "var parent = document.getElementsByTagName('head').item(0);" +
                            "var style = document.createElement('style');" +
                            "style.type = 'text/css';" +
                            // Tell the browser to BASE64-decode the string into your script !!!
                            "style.innerHTML = window.atob('" + encoded + "');" +
                            "parent.appendChild(style)" +
                            "})()";


                    // Both branches run the same script. The second also passes an Authorization
                    // header built from the cached token.
                    if (jwtToken==null || jwtToken.isEmpty()){

                        try {
                            if (URLUtil.isJavaScriptUrl(js))

                                view.loadUrl(js);
                            else
                                view.loadUrl("about:blank");

                        } catch (Exception e) {
                            e.printStackTrace();

                        }

                    }else{
                        HashMap<String, String> header = new HashMap<String, String>();
                        header.put("Authorization", "Bearer " + jwtToken);


                        try {
                            if (URLUtil.isJavaScriptUrl(js))

                                view.loadUrl(js, header);
                            else
                                view.loadUrl("about:blank");

                        } catch (Exception e) {
                            e.printStackTrace();

                        }


                    }


                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            super.onPageFinished(view, url);

            // Runs for every finished page, whether or not it matched the list above. This ends
            // the progress indication started in setupWebView.
            progressBar.setVisibility(View.INVISIBLE);
        }

        /**
         * This legacy overload reports failures of the main page load. Any such failure shows a
         * toast and closes the activity.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            Toast.makeText(getApplicationContext(),
                    R.string.ErrorAlCargarPagina, Toast.LENGTH_LONG).show();
            finish();
        }

        /**
         * Always returns true, so WebView never follows a link by itself. Each branch either loads
         * the URL explicitly, starts a download, or closes the activity.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Portal home, landing and login pages mean the web session has gone back to its
            // start. The activity closes so the user returns to the native screens.
            if (url.toLowerCase().endsWith(".clubportal.example") ||
                    url.toLowerCase().endsWith(".clubportal.example/default.aspx") ||
                    url.toLowerCase().endsWith("zaragoza.es/deporteszgz/default.aspx") ||
                    url.toLowerCase().contains("/url_landing.aspx") ||
                    url.toLowerCase().contains("oficinavirtual/public/inicio.aspx") ||
                    url.toLowerCase().contains("clubportal.example/public/inicio.aspx") ||
                    url.toLowerCase().contains("zaragoza.es/deporteszgz/public/inicio.aspx") ||
                    url.toLowerCase().contains("clubportal.example/login") ||
                    url.toLowerCase().contains("zaragoza.es/deporteszgz/login") ||
                    url.toLowerCase().contains("clubportal.example/home/index") ||
                    url.toLowerCase().contains("zaragoza.es/deporteszgz/home/index")) {

                WebViewActivity.this.finish();
            } else if (url.toLowerCase().contains("clubportal.example/micuenta/getarchivo")) {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE};

                if (!(ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                        !(ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(WebViewActivity.this,
                            permissions,
                            1);
                } else if (!(ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(WebViewActivity.this,
                            new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                            1);
                }
                // The WebView's cookies for this URL are forwarded so the download request belongs
                // to the same web session as the page.
                String cookie = CookieManager.getInstance().getCookie(url);
                new DownloadFileTask(getApplicationContext(), jwtToken, cookie).execute(url);
            } else if (url.toLowerCase().contains("youtube")){
                // Video pages get the WebView's original user agent back, undoing the desktop user
                // agent set in setupWebView.
                webView.getSettings().setUserAgentString(defaultUserAgent);

                try {
                    new URI(url);
                    if (URLUtil.isValidUrl(url) && Patterns.WEB_URL.matcher(url).matches())

                        view.loadUrl(url);
                    else
                        view.loadUrl("about:blank");

                } catch (URISyntaxException e) {
                    e.printStackTrace();

                }

            } else {
                // Exposes JavascriptBridge to page scripts as "Android". It is registered before
                // the load below, because an added interface becomes visible to a page only from
                // its next load.
                webView.addJavascriptInterface(new JavascriptBridge(WebViewActivity.this), "Android");

                // Portal URLs with a logged-in user are loaded with the bearer header. The cached
                // token is used when present; otherwise one is fetched first and the page loads
                // when the fetch completes.
                if (url.contains("clubportal.example") && AppSession.currentUser!=null)
                    if(jwtToken!=null && !jwtToken.isEmpty() && url.contains("clubportal.example")){
                        HashMap<String, String> header = new HashMap<String, String>();
                        header.put("Authorization", "Bearer " + jwtToken);

                        try {
                            new URI(url);
                            if (URLUtil.isValidUrl(url) && Patterns.WEB_URL.matcher(url).matches())

                                view.loadUrl(url, header);
                            else
                                view.loadUrl("about:blank");

                        } catch (URISyntaxException e) {
                            e.printStackTrace();

                        }



                    }else{
                        BackgroundTask task = new BackgroundTask(WebViewActivity.this)  {
                            String[] result;
                            @Override
                            public void doInBackground() {
                                // Called with the navigation URL, so the pair passed to
                                // loadAuthenticatedUrl loads this same page with the new token.
                                result = fetchJwtToken(url);
                            }

                            @Override
                            public void onPostExecute() {
                                loadAuthenticatedUrl(result);
                            }
                        };
                        task.execute();

                    }

                else{

                    try {
                        new URI(url);
                        if (URLUtil.isValidUrl(url) && Patterns.WEB_URL.matcher(url).matches())

                            view.loadUrl(url);
                        else
                            view.loadUrl("about:blank");

                    } catch (URISyntaxException e) {
                        e.printStackTrace();

                    }
                }

            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);

        }
    }

    /**
     * Static so it keeps no reference to the activity; callers pass the application context. It
     * downloads one URL with the bearer header and cookie, writes the body to private storage, and
     * offers the file to a viewer app.
     */
    private static class DownloadFileTask extends AsyncTask<String, String, String> {

        private final Context context;
        private final String token;
        private final String cookie;
        /**
         * An empty value means the name is taken from the URL's "filename=" parameter in
         * doInBackground. The four-argument constructor supplies a fixed name instead.
         */
        private String fileName;
        DownloadFileTask(Context ctx, String token, String cookie) {
            this.context = ctx;
            this.token = token;
            this.cookie = cookie;
            this.fileName = "";
        }



        @Override
        protected String doInBackground(String... urls) {
            File file;

            // Runs on the worker thread. The request goes through FirebasePerfHttpClient, which
            // executes it and records it for performance monitoring.
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpGet consulta = new HttpGet(urls[0]);
            consulta.addHeader("Authorization", "Bearer " + token);
            consulta.addHeader("cookie", this.cookie);

            if (this.fileName=="")
                this.fileName = urls[0].toLowerCase().substring(urls[0].toLowerCase().indexOf("filename=")+9);
            try {
                HttpResponse response = FirebasePerfHttpClient.execute(httpclient, consulta);

                // Only status 200 produces a file. Any other status falls through to null, which
                // onPostExecute reports as a download error.
                if (response.getStatusLine().getStatusCode() == 200) {
                    // Builds the same path that openFileOutput writes to (the files directory plus
                    // the name), so the returned path points at the bytes written below.
                    file = new File(context.getFilesDir().getAbsolutePath() + "/" + this.fileName);

                    HttpEntity resEntity = response.getEntity();
                    if (resEntity != null) {
                        // The whole response body is buffered in memory before being copied to the
                        // private file.
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        try (FileOutputStream fos = context.openFileOutput(this.fileName, Context.MODE_PRIVATE)) {
                            resEntity.writeTo(bytes);

                            bytes.writeTo(fos);
                        }

                        bytes.close();

                        return file.getAbsolutePath();
                    } else {
                        // An empty result for a body-less 200 response is treated like null by
                        // onPostExecute.
                        return "";
                    }
                }


            } catch (Exception e) {
                // doInBackground runs off the main thread, so the error toast is posted to the
                // main looper.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "Ha ocurrido un error, intentalo más tarde", Toast.LENGTH_SHORT).show());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {


            try {

                File file;

                if (result != null && !result.isEmpty() ) {
                    file = new File(result);

                    Uri fileUri = FileProvider.getUriForFile(
                            context,
                            context.getApplicationContext().getPackageName() + ".provider",
                            file);
                    String mime = AppUtils.getMimeType(fileUri, context);

                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    intent.setDataAndType(fileUri, mime);
                    // NO_HISTORY keeps the viewer out of the back stack, and the read grant lets
                    // the chosen app open the private file through the provider URI.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


                    // NEW_TASK is needed because the context is the application context, not an
                    // activity.
                    Intent j = Intent.createChooser(intent, ("Abrir con ")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    try {
                        context.startActivity(j);


                    } catch (ActivityNotFoundException a) {
                        Toast.makeText(context,
                                "No se encuentra en tu dispositivo ninguna aplicación que pueda leer este tipo de archivo",
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    Toast.makeText(context,
                            "Ha ocurrido un error con la descarga",
                            Toast.LENGTH_SHORT)
                            .show();

                }
            } catch (Exception e) {
                Toast.makeText(context,
                        "Ha ocurrido un error con la descarga",
                        Toast.LENGTH_SHORT)
                        .show();
            }
        }

        /**
         * Used for pop-up print links, whose URLs carry no "filename=" parameter, so the name is
         * supplied by the caller.
         */
        DownloadFileTask(Context ctx, String token, String cookie, String fileName) {
            this.context = ctx;
            this.token = token;
            this.cookie = cookie;
            this.fileName = fileName;
        }
    }


    /**
     * Handles downloads announced by the WebView. Portal account files go through the
     * authenticated DownloadFileTask; any other URL is handed to an external app. A failure there,
     * such as no app to handle it, shows a generic toast.
     */
    private void handleDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength){
        try {

            if (url.toLowerCase().contains("clubportal.example/micuenta/getarchivo")) {
                String cookie = CookieManager.getInstance().getCookie(url);
                new DownloadFileTask(getApplicationContext(), jwtToken, cookie).execute(url);

            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        } catch (Exception e){

            Toast.makeText(this.getApplicationContext(), "Ha ocurrido un error", Toast.LENGTH_LONG).show();
        }

    }


    /**
     * On Lollipop and later, builds the chooser answer from three sources in turn: the returned
     * data string, then a "data" bitmap extra saved as a private JPEG, then photoPath when the
     * intent has no data URI. A later source replaces an earlier result. Any result other than
     * RESULT_OK leaves null, which the page takes as a cancel.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Uri[] results = null;
            if (resultCode == RESULT_OK) {
                if (requestCode == 1) //REQUEST_SELECT_FILE
                {
                    if (data != null && data.getDataString() != null) {
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }

                    if (results == null && data != null && data.getExtras() != null) {

                        try {
                            // Camera apps that return only a thumbnail place it in the "data"
                            // extra. It is written as JPEG quality 100 to a private file and
                            // exposed through the FileProvider authority.
                            Bitmap bmp = (Bitmap) data.getExtras().get("data");
                            //create a file to write bitmap data
                            String fn = "_img11_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpeg";
                            FileOutputStream fOut = getApplicationContext().openFileOutput(fn, Context.MODE_PRIVATE);

                            //Write the bitmap to the file as JPEG
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                            fOut.close();

                            File sss = new File(getFilesDir(), fn);
                            Uri fuuu = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getApplicationContext().getPackageName() + ".provider",sss);


                            results = new Uri[]{fuuu};
                        } catch (Exception e) {

                        }
                    }

                    // When the intent carries no data URI, the camera wrote to the file passed as
                    // EXTRA_OUTPUT. photoPath then wins, even over a URI taken from the bitmap
                    // extra.
                    if (data == null || data.getData() == null)
                        if (photoPath != null) {
                            results = new Uri[]{Uri.parse(photoPath)};
                        }

                }

            }


            // Delivers the result and clears the callback, so the next onShowFileChooser starts
            // without a pending request.
            uploadMessageArray.onReceiveValue(results);
            uploadMessageArray = null;
        } else if (requestCode == 1) {
            if (null == uploadMessage) {
                return;
            }
            Uri result = null;
            if (data != null && resultCode == Activity.RESULT_OK) {
                result = data.getData();
            }
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        }
    }

    /**
     * Back first leaves fullscreen video, then steps back in WebView history, and closes the
     * activity only when there is no history left. Nothing happens when webView is null.
     */
    @Override
    public void onBackPressed() {
        if (webView != null) {

            if (chromeClient.isCustomViewShown()) {
                chromeClient.onHideCustomView();
            } else if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        }
    }

    /**
     * Reads the extras "tipoRedireccion" (default -1), "ir" and "quitarMenu", builds the start URL
     * from them, and passes it to setupWebView. Type 6 instead opens "ir" in an external app and
     * finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        webView = findViewById(R.id.webkit);
        progressBar = findViewById(R.id.pb1);
        // Initialised to empty so fetchJwtToken and the navigation checks can call isEmpty without
        // a null check.
        jwtToken="";

        int tipoRedireccion = getIntent().getIntExtra("tipoRedireccion", -1);

        String url = getIntent().getStringExtra("ir");

        hideActionBar(getIntent().getBooleanExtra("quitarMenu", false));

        switch (tipoRedireccion) {
            // Type 1 builds the portal login URL from the installation id and the encoded email
            // and password. The original "ir" extra is appended as the "notificacion" parameter.
            case 1:
                url = "https://" +
                        getString(R.string.url_base) + "?" +
                        "idInstalacion=" +
                        AppSession.installationId + "&" +
                        "email=" +
                        AppSession.encodeParam(AppSession.currentUser.getEmail()) + "&" +
                        "contrasenia=" +
                        AppSession.encodeParam(AppSession.loggedPassword);
                url = url + "&notificacion=" + getIntent().getStringExtra("ir");
                break;
            case 2:
            // Types 2, 4 and 5 load the "ir" extra exactly as given.
            case 4:
            case 5:
                break;
            // Returns before setupWebView, so the WebView is never configured for this type.
            case 6:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                finish();
                return;
            // Any other type, including a missing extra (-1), builds the same login URL as type 1
            // without the notification parameter. It reads AppSession.currentUser, so it needs a
            // logged-in user.
            default:

                url = "https://" +
                        getString(R.string.url_base) + "?" +
                        "idInstalacion=" +
                        AppSession.installationId + "&" +
                        "email=" +
                        AppSession.encodeParam(AppSession.currentUser.getEmail()) + "&" +
                        "contrasenia=" +
                        AppSession.encodeParam(AppSession.loggedPassword);
                break;
        }

        setupWebView(url);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Paired with saveState below: the WebView's back/forward history is stored in and
        // restored from the activity's bundle.
        webView.restoreState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Calls AppSession.init with this activity on every resume.
        AppSession.init(this);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    /**
     * Manages fullscreen video, pop-up windows and the image file chooser. Its customViewShown
     * flag tells onBackPressed whether back should close the fullscreen view.
     */
    private class CustomChromeClient extends WebChromeClient {
        private View customView;
        private CustomViewCallback customViewCallback;
        /**
         * Saved when fullscreen starts and restored by onHideCustomView, so the activity returns
         * to its previous system UI and orientation.
         */
        private int originalSystemUiVisibility;
        private int originalOrientation;
        private boolean customViewShown = false;


        @Override
        public Bitmap getDefaultVideoPoster() {
            // Outside fullscreen it returns null; during fullscreen it returns the app's
            // video_poster drawable.
            if (customView == null) {
                return null;
            }

            return BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.video_poster);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView newWebView = new WebView(view.getContext());
            newWebView.setWebChromeClient(new CustomChromeClient());
            WebSettings settings = newWebView.getSettings();
            settings.setJavaScriptEnabled(true);

            newWebView.setWebViewClient(new AppWebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if (String.valueOf(request.getUrl()).toLowerCase().contains("micuenta/imprimirfactura") ||
                            String.valueOf(request.getUrl()).toLowerCase().contains("micuenta/imprimirrecibo")) {


                        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE};

                        if (!(ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                                !(ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                            ActivityCompat.requestPermissions(WebViewActivity.this,
                                    permissions,
                                    1);
                        } else if (!(ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                            ActivityCompat.requestPermissions(WebViewActivity.this,
                                    new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.READ_EXTERNAL_STORAGE},
                                    1);
                        }


                        String cookie = CookieManager.getInstance().getCookie(String.valueOf(request.getUrl()));
                        // Names the PDF from Date.toString() of the current time with spaces
                        // replaced by underscores, plus ".pdf". Two prints in the same second get
                        // the same name.
                        String fileName = Calendar.getInstance().getTime().toString().replace(' ', '_') + ".pdf";


                        new DownloadFileTask(getApplicationContext(), jwtToken, cookie, fileName).execute(String.valueOf(request.getUrl()));

                    } else {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                        view.getContext().startActivity(browserIntent);
                    }
                    return true;
                }
            });

            // Sending the message hands the new WebView back to the opener, completing the window
            // creation.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }



        @Override
        public void onHideCustomView() {
            ((FrameLayout) getWindow().getDecorView()).removeView(customView);
            customView = null;
            getWindow().getDecorView().setSystemUiVisibility(originalSystemUiVisibility);
            setRequestedOrientation(originalOrientation);
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
            customViewShown = false;
        }


        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second show request while a view is already shown closes the current one instead
            // of stacking another.
            if (customView != null) {
                onHideCustomView();
                return;
            }

            customView = view;
            originalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            originalOrientation = getRequestedOrientation();
            // Video is forced to sensor landscape; the previous requested orientation was saved
            // just above.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            customViewCallback = callback;
            ((FrameLayout) getWindow().getDecorView()).addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Immersive flags hide both the status and navigation bars and lay the video out under
            // them.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            customViewShown = true;
        }


        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA};

            if (!(ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                    !(ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(WebViewActivity.this,
                        permissions,
                        1);
            } else if (!(ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(WebViewActivity.this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
            } else if (!(ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(WebViewActivity.this,
                        new String[]{
                                Manifest.permission.CAMERA},
                        1);
            } else {

                // Double check that we don't have any existing callbacks
                if (uploadMessageArray != null) {
                    uploadMessageArray.onReceiveValue(null);
                }
                uploadMessageArray = filePathCallback;

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", photoPath);
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        Log.e("WEBVIEW", "Image file creation failed", ex);
                    }
                    if (photoFile != null) {
                        // Recorded as a "file:" URI so onActivityResult can return the photo when
                        // the camera intent comes back without data.
                        photoPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } else {
                        // Without a file to write to, the camera is dropped and only the gallery
                        // picker is offered.
                        takePictureIntent = null;
                    }
                }

                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");

                Intent[] intentArray;
                if(takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                // Combines the image picker with the camera as an extra option. Request code 1 is
                // what onActivityResult checks.
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                startActivityForResult(chooserIntent, 1);

                return true;            }
            return super.onShowFileChooser(view, filePathCallback, fileChooserParams);

        }

        public boolean isCustomViewShown(){
            return customViewShown;
        }

    }

    /**
     * Returns {url, token}. A cached jwtToken is reused without a network call. Otherwise it posts
     * the installation id, a login and the session password as JSON to the login API and caches
     * the reply. Any exception leaves "NO TOKEN" in slot 1, which loadAuthenticatedUrl treats as
     * failure. It calls getString and performs network I/O, and runs inside BackgroundTask.
     */
    public String[] fetchJwtToken(String url) {
        // This code runs on a background thread
        String[] arrayReturn = new String[2];
        arrayReturn[0] = url;
        if (!jwtToken.isEmpty()) {
            arrayReturn[1] = jwtToken;
        } else {
            try {
                String login;
                // Fetch the token from your API
                if (AppSession.currentUser.getPrimaryLogin() != null && (AppSession.currentUser.getPrimaryLogin().length() > 0))
                    login = AppSession.currentUser.getPrimaryLogin();
                else if (AppSession.currentUser.getSecondaryLogin() != null && (AppSession.currentUser.getSecondaryLogin().length() > 0))
                    login = AppSession.currentUser.getSecondaryLogin();
                else login = AppSession.currentUser.getDefaultLogin();
                String idinstallation;
                // The installation id is the first positive value among the app configuration, the
                // session and the current user; if none is positive, an empty string is sent.
                if (AppSession.appConfig.getInstallationId() > 0) {
                    idinstallation = String.valueOf(AppSession.appConfig.getInstallationId());
                } else if (AppSession.installationId > 0) {
                    idinstallation = String.valueOf(AppSession.installationId);
                } else if (AppSession.currentUser.installationId > 0) {
                    idinstallation = String.valueOf(AppSession.currentUser.installationId);
                } else idinstallation = "";

                JSONObject jObj = new JSONObject();

                jObj.put("idInstallation", idinstallation);
                jObj.put("NifNickEmail", login);
                jObj.put("password", AppSession.loggedPassword);
                String tAux;
                tAux = HttpClient.post("https://" + getString(R.string.url_apibase) + "/api/login/", jObj);
                // The API replies with a JSON string literal, so stripping quotes turns
                // "\"abc.def\"" into the bare token abc.def.
                tAux = tAux.replace("\"", "");
                arrayReturn[1] = tAux;
                jwtToken = arrayReturn[1];
            } catch (Exception ex) {
                arrayReturn[1] = "NO TOKEN";
                Log.w("JWT", ex + ex.getMessage());
                FirebaseCrashlytics.getInstance().log("Exception - WebView(obtenerTokenJWT) - " + ex.getMessage());
            }
        }
        return arrayReturn;
    }

    /**
     * Takes the pair from fetchJwtToken. A null array, a null token or "NO TOKEN" shows a toast
     * and closes the activity. Otherwise it validates the URL like setupWebView does and loads it
     * with the bearer header.
     */
    public void loadAuthenticatedUrl(String[] arrayValues) {
        if (arrayValues == null || arrayValues[1] == null || arrayValues[1].equals("NO TOKEN")) {
            Toast.makeText(this, "No ha sido posible conectar con el centro, inténtalo de nuevo en unos segundos", Toast.LENGTH_LONG).show();
            WebViewActivity.this.finish();
            return;
        }

        try {
            HashMap<String, String> header = new HashMap<String, String>();
            header.put("Authorization", "Bearer " + arrayValues[1]);

            try {
                new URI(arrayValues[0]);
                if (URLUtil.isValidUrl(arrayValues[0]) && Patterns.WEB_URL.matcher(arrayValues[0]).matches())
                    webView.loadUrl(arrayValues[0], header);
                else
                    webView.loadUrl("about:blank");
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            Log.w("JWT", e.toString() + e.getMessage());
        }
    }

    // Inner class that provides a JavaScript bridge between the web page and the Android application
    public class JavascriptBridge {
        /**
         * Context used only by showToast; it is the activity passed when the bridge is registered.
         */
        Context mContext;

        // Constructor that takes the context to show toasts with
        JavascriptBridge(Context c) {
            mContext = c;
        }

        // Called from the page to store the logo as a base64 string
        @JavascriptInterface
        public void recuperaLogo(String value) {
            // Stores the page-supplied value under "LOGO64" in default preferences, writing only
            // when it differs from the stored value to avoid needless writes.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WebViewActivity.this);
            String logo64 = prefs.getString("LOGO64", "");

            if (!logo64.equals(value)) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("LOGO64", value);
                edit.apply();
            }
        }


        /**
         * Touches the view, so it must run on the UI thread. setVisible uses runOnUiThread because
         * WebView calls bridge methods on its own thread, not the main one.
         */
        private void makeWebViewVisible() {
            webView.setVisibility(View.VISIBLE);
        }

        @JavascriptInterface
        public void setVisible() {
            //método donde hacer visible el webView
            runOnUiThread(this::makeWebViewVisible);

        }

        @JavascriptInterface
        public void showToast(String toast) {
            // Show a toast message
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

    }




    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only forwards to the superclass; the WebView keeps its state through the change.
        super.onConfigurationChanged(newConfig);
    }
}
