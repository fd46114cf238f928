/*
 * Runs a payment inside a WebView. onCreate reads the "tipoDePago" and "pagoViene" extras, sets up
 * the WebView, and then either asks the server for the operation through one of two AsyncTasks or
 * takes a parcelable operation from the intent. Each path then checks the TPV mode and the demo
 * string. A signed OperacionPruebaTPV is form-posted through postPaymentData; otherwise a
 * TPVOperation goes to showPaymentResult, which either posts its data or shows a dialog.
 * PaymentWebViewClient looks at each finished URL and closes the activity on OK, KO or landing
 * pages, setting RESULT_OK only for the OK page.
 */
package com.alralia.activity;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.psapp_g2.R;
import com.alralia.gestores.SecretKeyManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.session.AppSession;
import base.BaseActivity;
import tpv.OperacionPruebaTPV;
import network.HttpClient;
import model.PagoUrlBuilder;
import model.TPVOperation;

/*
* Esta actividad procesa el pago en un WebView, según el tipo de pago ("tipoDePago") y el
* origen del pago ("pagoViene") recibidos en el intent.
* */

public class TPVActivity extends BaseActivity {

    /** Variables de la activity. */
    ProgressBar progressBar;
    WebView webView;
    TextView statusText;

    public static String paymentUrl;

    /**
     * Holds the "tipoDePago" extra set in onCreate. Both tasks parse a response only when this is
     * 0.
     */
    public int paymentType = 0;

    /**
     * Tarea que pide a la API los datos de pago de los pendientes y procesa la respuesta.
     */
    class PendingPaymentsTask extends AsyncTask<String, String, String> {
        /**
         * The constructor runs where the task is created, here on the main thread in onCreate, so
         * it can show the progress bar before execute starts the request.
         */
        public PendingPaymentsTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {
            // The request body is an empty JSON object, so every parameter travels in the URL's
            // query string. A null return is treated below as no connection.
            return HttpClient.post(args[0], new JSONObject());
        }

        @Override
        protected void onPostExecute(String xml) {
            progressBar.setVisibility(View.INVISIBLE);
            // A null result means no response, and the literal text "null" means the server
            // answered with nothing usable. In both cases a toast is shown and the activity
            // closes.
            if (xml != null) {
                if (xml.equalsIgnoreCase("null")) {
                    Toast.makeText(TPVActivity.this, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
                    finish();
                }
                else {
                    try {
                        // For any paymentType other than 0 the response is ignored, and only the
                        // spinner is hidden.
                        if(paymentType == 0) {
                            // A TPV mode below -1 together with an empty demo string chooses the
                            // signed-form path. For example, mode -2 with demo "" builds an
                            // OperacionPruebaTPV, while mode -1 builds a TPVOperation.
                            if(AppSession.appConfig.getTpvMode() < -1  && getString(R.string.demo).isEmpty()) {
                                OperacionPruebaTPV operacion = new OperacionPruebaTPV(xml);
                                postRedsysForm(operacion);
                            }
                            else {
                                TPVOperation operation = new TPVOperation(xml);
                                showPaymentResult(operation);
                            }
                        }
                    } catch (Exception e) {
                        // A parse failure in either operation constructor ends up here and closes
                        // the payment screen.
                        Toast.makeText(TPVActivity.this, R.string.ProblemaPasarelaPago, Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            } else {
                Toast.makeText(TPVActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
                finish();
            }

        }
    }

    /**
     * Tarea que pide los datos de pago de las notas de cargo y procesa la respuesta.
     */
    class ChargeNotesPaymentTask extends AsyncTask<String, String, String> {
        public ChargeNotesPaymentTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {
            // This uses GET, unlike PendingPaymentsTask, and the URL built in onCreate already
            // carries the person, installation, key and payment type.
            return HttpClient.get(args[0]);
        }

        @Override
        protected void onPostExecute(String xml) {
            progressBar.setVisibility(View.INVISIBLE);
            // The checks match PendingPaymentsTask, but here failures only show a toast. The
            // activity stays open with the spinner hidden.
            if (xml != null) {
                if (xml.equalsIgnoreCase("null"))
                    Toast.makeText(TPVActivity.this, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
                else {
                    try {
                        if(paymentType == 0) {
                            if(AppSession.appConfig.getTpvMode() < -1 && getString(R.string.demo).isEmpty()) {
                                OperacionPruebaTPV operacion = new OperacionPruebaTPV(xml);
                                postRedsysForm(operacion);
                            }
                            else {
                                TPVOperation operation = new TPVOperation(xml);
                                showPaymentResult(operation);
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(TPVActivity.this, R.string.ProblemaPasarelaPago, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(TPVActivity.this,
                        R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
        }
    }

    /*
    *  Método que envia el formulario al WebView para que acceda a la url de pago, y se abra la ventana
    *  del programa de pagos y procesar el pago
    * */
    public void postRedsysForm(OperacionPruebaTPV operacion) {
        Map<String, String> params = new HashMap<>();
        params.put("DS_SIGNATURE", operacion.getSignature());
        params.put("DS_MERCHANTPARAMETERS", operacion.getMerchantParameters());
        params.put("DS_SIGNATUREVERSION", operacion.getSignatureVersion());

        params.entrySet();
        // The POST body is rebuilt inside postPaymentData from the same three operation values.
        // The gateway address is fixed here.
        postPaymentData(webView, "https://sis.redsys.es/sis/realizarPago", operacion);
    }

    /*
    * Si el resultado es 0 envía los datos de la operación al WebView; si no, muestra el
    * resultado del pago al usuario
    * */
    public void showPaymentResult(TPVOperation operacion) {
        // The result starts at -1, so a null operation takes the same branch as result -1 and
        // shows the pago_erroneo dialog.
        int resultado = -1;
        if (operacion != null) {
            resultado = operacion.getResult();
        }
        // Result 0 posts the operation's own data to its URL. From then on, onPageFinished decides
        // when the activity closes.
        if(resultado == 0)
            webView.postUrl(operacion.getUrl(), operacion.getPostData().getBytes());
        else {
            // These texts are the default for any result other than 0, 1 or -1. For example,
            // result 2 shows error with error_plataforma_pago.
            String titulo = getString(R.string.error);
            String texto = getString(R.string.error_plataforma_pago);
            if(resultado == 1) {
                titulo = getString(R.string.pago_realizado);
                texto = getString(R.string.pago_realizado_2);
            }
            else if(resultado == -1) {
                titulo = getString(R.string.pago_erroneo);
                texto = getString(R.string.pago_erroneo_2);
            }
            // The dialog has a single button, which dismisses it and finishes the activity; no
            // result is set on this path.
            new AlertDialog.Builder(this)
                    .setTitle(titulo)
                    .setMessage(texto)
                    .setNegativeButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .create()
                    .show();
        }
    }


    /** Metodo que envía por POST al webview los parámetros firmados de la operación
     *
     *  @param url parámetro con la url a la que realizar la petición del formulario
     */
    public void postPaymentData(WebView webView, String url, OperacionPruebaTPV operacion) {
        String postData = null;
        try {
            // Each signed value is URL-encoded as UTF-8 and joined as form fields
            // (name=value&...). postUrl sends this as the body of a form POST.
            postData = "DS_SIGNATURE=" + URLEncoder.encode(operacion.getSignature(), "UTF-8") +
                    "&DS_MERCHANTPARAMETERS=" + URLEncoder.encode(operacion.getMerchantParameters(), "UTF-8") +
                    "&DS_SIGNATUREVERSION=" + URLEncoder.encode(operacion.getSignatureVersion(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        webView.postUrl(url, postData.getBytes());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tpv);

        setupBase();

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        statusText = findViewById(R.id.texto);

        // JavaScript and DOM storage are turned on for the loaded pages. Scripts may also open
        // windows without a user gesture, and such requests reach onCreateWindow below.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new PaymentWebViewClient());
        webView.setWebChromeClient(new WebChromeClient(){
            /*
            * Lee el mensaje de consola del javascript y deja el tratamiento por defecto
            * */
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                consoleMessage.message();
                // Returning false leaves the console message to the WebView's default handling.
                return false;
            }

            /*
            * Se invoca cuando el javascript pide abrir una ventana nueva
            * */
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                resultMsg.toString();
                // Returning true reports that the window request was handled by the app.
                return true;
            }

            /*
            * Se invoca antes de abandonar la página; se confirma sin mostrar diálogo
            * */
            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                // Confirming straight away means a page's beforeunload handler can never stop
                // navigation or show a dialog.
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message,
                                      String defaultValue, JsPromptResult result) {
                // Cancelling makes every JavaScript prompt() return null without showing any
                // dialog.
                result.cancel();
                return true;
            }
        });
        // Cache and history are cleared before anything loads, so each payment starts without
        // pages left from an earlier run.
        webView.clearCache(true);
        webView.clearHistory();

        Bundle extras = getIntent().getExtras();
        // The extras are used without a null check, so the launching intent must carry a bundle
        // that includes "tipoDePago".
        paymentType = extras.getInt("tipoDePago");

        // Types 5 and 1 hide the WebView and show a status text while waiting. Type 0 keeps the
        // WebView and hides the text. Any other value leaves both views visible.
        switch (paymentType){
            case 5:
                webView.setVisibility(View.INVISIBLE);
                statusText.setText("Procesando...");
                break;

            case 1:
                webView.setVisibility(View.INVISIBLE);
                statusText.setText(getString(R.string.cargando));
                break;

            case 0:
                statusText.setVisibility(View.INVISIBLE);
        }

        PagoUrlBuilder urlBuilder = new PagoUrlBuilder(getApplicationContext());

        // A pagoViene of 0, which is also the default, fetches the operation from the server. A
        // value of 1 reads a parcelable "TPVOperacion" from the extras. Any other value loads
        // nothing.
        int pagoViene = extras.getInt("pagoViene", 0);
        switch (pagoViene){
            case 0:
                try {

                    // When "IdsMovimientos" is present, the pending-payments API is called with
                    // those ids URL-encoded. Otherwise "IdsNotasDeCargo" is encoded into the
                    // PagoUrlBuilder URL along with a key specific to the installation.
                    if(!TextUtils.isEmpty(getIntent().getExtras().getString("IdsMovimientos"))){
                        String url = "https://" + getString(R.string.url_apibase) + "/api/person/" + AppSession.currentUser.getId() + "/pendingpayments?" +
                                "paymentType=0" + "&origen=1" + "&paymentsList=" + URLEncoder.encode(getIntent().getExtras().getString("IdsMovimientos"),"utf-8") +
                                "&installationid=" + AppSession.installationId;
                        new PendingPaymentsTask().execute(url);
                    }
                    else {
                        String url = urlBuilder.getUrlBase() + "?" +
                                "idPersona=" + AppSession.currentUser.getId() + "&notasDeCargo=" +
                                URLEncoder.encode(getIntent().getExtras().getString("IdsNotasDeCargo"),"utf-8") +
                                "&idInstalacion=" + AppSession.installationId +
                                "&secretKey=" + new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, this).getSecretKey(AppSession.installationId) +
                                "&tipoDePago=" + paymentType;
                        new ChargeNotesPaymentTask().execute(url);
                    }

                } catch (Exception e) {
                    // Encoding or key errors are only printed, and the screen stays open with
                    // nothing loaded.
                    e.printStackTrace();
                }
                break;
            case 1:
                // Only paymentType 0 and 5 act on the parcelled operation. Other types keep the
                // screen as it was set above.
                switch (paymentType){
                    case 0:
                        if(AppSession.appConfig.getTpvMode() < -1 && getString(R.string.demo).isEmpty()){
                            OperacionPruebaTPV operacion  = extras.getParcelable("TPVOperacion");
                            postRedsysForm(operacion);
                        }
                        else{
                            TPVOperation operation  = extras.getParcelable("TPVOperacion");
                            showPaymentResult(operation);
                        }
                        break;

                    case 5:
                        // With type 5 on the signed path, the form is posted to the OK address
                        // taken from the operation itself rather than to the fixed gateway.
                        if(AppSession.appConfig.getTpvMode() < -1 && getString(R.string.demo).isEmpty()){
                            String urlOk = "";
                            OperacionPruebaTPV operation  = extras.getParcelable("TPVOperacion");
                            try {
                                // The merchant parameters are Base64 text holding JSON, and its
                                // DS_MERCHANT_URLOK field becomes the target URL of the post.
                                byte[] data = Base64.decode(operation.merchantParameters, Base64.DEFAULT);
                                String text = new String(data, StandardCharsets.UTF_8);
                                JSONObject merchantParams  = new JSONObject(text);
                                urlOk = merchantParams.getString("DS_MERCHANT_URLOK");
                            }
                            catch (Exception e){
                                statusText.setText(R.string.problemaRespuestaServidor);
                                // This break leaves the inner switch, so nothing is posted and the
                                // status text shows the server-problem message.
                                break;
                            }
                            postPaymentData(webView, urlOk, operation);
                        }
                        else{
                            TPVOperation operation  = extras.getParcelable("TPVOperacion");
                            showPaymentResult(operation);
                        }

                        break;
                }

                break;
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /*Clase que implementa un WebViewClient personalizado para controlar los eventos que se quieren
    * como mostrar un progress bar, notificar la finalizacion del pago, etc
    * */
    private class PaymentWebViewClient extends WebViewClient {
        /* Se invoca cuando WebView comienza a cargar una página */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        /* Se invoca cuando la carga de la página ha terminado */
        @Override
        public void onPageFinished(WebView view, String url) {
            // URLs are compared in lower case. The OK page sets RESULT_OK and closes; either KO
            // spelling closes without a result; the listed home or landing pages also close.
            if (url.toLowerCase().contains("/url_ok.aspx")) {
                Toast.makeText(TPVActivity.this, R.string.PagoRealizadoExito, Toast.LENGTH_LONG).show();
                TPVActivity.this.setResult(RESULT_OK, null);
                TPVActivity.this.finish();
            }
            else if ((url.toLowerCase().contains("/url_ko.aspx"))
                    || (url.toLowerCase().contains("/urlko.aspx"))) {
                Toast.makeText(TPVActivity.this, R.string.PagoNoRealizado, Toast.LENGTH_LONG).show();
                TPVActivity.this.finish();
            }
            else if ((url.toLowerCase().endsWith(".sportcenter.example/")) ||
                    (url.toLowerCase().endsWith(".sportcenter.example/default.aspx")) ||
                    (url.toLowerCase().contains("/url_landing.aspx")) ||
                    (url.toLowerCase().endsWith("oficinavirtual/public/inicio.aspx"))
            ) {
                TPVActivity.this.finish();
            }

            // This check is case-sensitive: a URL containing "noCargarPb" keeps the progress bar
            // visible after loading, and every other URL hides it.
            if (url.indexOf("noCargarPb") == -1)
                progressBar.setVisibility(View.INVISIBLE);
        }

        /* Se invoca cuando ocurre un error al cargar una página */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error reported through this callback ends the payment with a toast.
            Toast.makeText(getApplicationContext(), R.string.ErrorAlCargarPagina, Toast.LENGTH_LONG).show();
            TPVActivity.this.finish();
        }

        /* Se invoca antes de cargar una url; siempre deja que la cargue el propio WebView */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("Movil/URL_OK.aspx")){
            }
            else if (url.contains("Movil/URL_KO.aspx")){
            }
            // Returning false lets the WebView load every URL itself, including the OK and KO
            // pages, so that onPageFinished sees them.
            return false;
        }
    }
}
