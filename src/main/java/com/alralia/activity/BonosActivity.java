/*
 * Shows the signed-in person's active bonos and lets them buy more. onCreate styles the screen
 * from AppSession.appConfig and requests the owned list. The buy button requests the purchasable
 * list with its payment flags, then shows an overlay whose adapter reports a picked item to
 * onBonoSeleccionado. A zero-price item is confirmed and bought with tipoPago 5; a priced one
 * offers the allowed payment methods, and the chosen listener sets tipoPago before its task calls
 * enviarPago and then procesarRespuestaPago. Card and zero-price purchases continue in
 * TPVActivity, whose result reloads the owned list; other methods show the server's message and
 * reload.
 */
package com.alralia.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.psapp_g2.R;

import app.session.AppSession;
import app.session.AppUtils;
import tasks.BackgroundTask;
import base.BaseActivity;
import tpv.OperacionPruebaTPV;
import network.HttpClient;
import adapters.BonosAdapter;
import adapters.ComprarAdapter;
import model.Bono;
import model.BonoCompra;
import model.PagoUrlBuilder;
import model.TPVOperation;
import com.alralia.gestores.SecretKeyManager;

/**
 * Acts as the ComprarAdapter listener, so a tap in the purchase list calls onBonoSeleccionado; the
 * listener and task classes in this package reach back into its fields tipoPago and paymentBar and
 * call enviarPago and procesarRespuestaPago.
 */
public class BonosActivity extends BaseActivity implements ComprarAdapter.OnBonoSeleccionadoListener{
    RecyclerView bonosRecycler,comprarRecycler;
    TextView noBonosText,bonosMainText,titleText;

    Button comprarButton;
    ProgressBar loadingBar,paymentBar;
    List<Bono> bonosDisponibles;
    List<BonoCompra> bonosComprar;
    public Context context;
    /**
     * Credit balance from the last purchase-list response; a credit option is offered only when it
     * covers the price.
     */
    private double credito;
    /**
     * Payment code for the current purchase: 0 card, 1 PayPal, 2 credit, 3 from the PagarBonos
     * label, 4 from the PagarRecepcion label, 5 zero-price confirmation, -1 when no label matched.
     * enviarPago and procesarRespuestaPago both read it, so it must stay unchanged until the
     * response is handled.
     */
    int tipoPago;
    public String mensaje;
    /**
     * Filled by parseBonosParaComprar; a key that is absent or null in the response keeps the
     * previous value, which starts as false (and mensaje as null).
     */
    public boolean permitirComprar,permitirPagarTPV,permitirPagarPaypal,permitirPagarCredito,permitirPagosPendientes;
    RelativeLayout addBonoDialog;


    /**
     * These flags drive comprarBonos and onBackPressed: the purchase list is fetched once per
     * activity, again after a failed fetch, and back first closes the overlay before leaving the screen.
     */
    public boolean listaBonosCargada=false,comprarDataLoaded=false,comprarRequested=false,pagoDialogVisible=false,anadirDialogVisible=false;

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.activity_bonos);
        context = this;
        setupBase();
        setTitle(AppSession.appConfig.getAppName());

        noBonosText = findViewById(R.id.noBonosDisponiblesTV);
        bonosMainText=findViewById(R.id.bonosMainTV);
        titleText=findViewById(R.id.titulo);
        comprarButton=findViewById(R.id.comprarBonoBT);
        bonosRecycler = findViewById(R.id.recycler_view);
        comprarRecycler=findViewById(R.id.recycler_view_comprar);
        addBonoDialog = findViewById(R.id.anadirBonoDialog);
        loadingBar=findViewById(R.id.pb1);
        paymentBar=findViewById(R.id.pb2);


        bonosRecycler.setLayoutManager(new LinearLayoutManager(this));
        comprarRecycler.setLayoutManager(new LinearLayoutManager(this));

        // When isSid is true the headings, empty-list text and button also mention entradas;
        // otherwise the layout's own texts stay.
        if (AppSession.isSid == true)
        {
            bonosMainText.setText("Mis Bonos / Entradas");
            titleText.setText("Selecciona el bono o entrada que desea comprar");
            noBonosText.setText("No hay ningún bono o entrada disponible, puedes comprar uno pulsando en el botón de comprar");
            comprarButton.setText("Comprar bono o entrada");
        }


        findViewById(R.id.relay).setBackground(AppUtils.loadIconDrawable(17,getResources(),getApplicationContext()));
        findViewById(R.id.relay2).setBackground(AppUtils.loadIconDrawable(18,getResources(),getApplicationContext()));

        comprarButton.setTextColor(AppSession.appConfig.getColorSecundario());
        // This flat colour is replaced a few lines down by the tinted frame drawable set with
        // setBackground.
        comprarButton.setBackgroundColor(AppSession.appConfig.getColorPrincipal());

        bonosMainText.setTextColor(AppSession.appConfig.getColorPrincipal());
        bonosMainText.setBackgroundColor(AppSession.appConfig.getColorSecundario());

        titleText.setTextColor(AppSession.appConfig.getColorPrincipal());
        titleText.setBackgroundColor(AppSession.appConfig.getColorSecundario());

        addBonoDialog.setBackground(AppUtils.loadIconDrawable(15,getResources(),getApplicationContext()));

        Drawable drawable=getResources().getDrawable(R.drawable.marco_transparente);
        // SRC_ATOP tints the frame drawable with the principal colour while keeping its
        // transparent areas.
        drawable.setColorFilter(AppSession.appConfig.getColorPrincipal(), PorterDuff.Mode.SRC_ATOP);
        comprarButton.setBackground(drawable);

        Drawable morelogo=getResources().getDrawable(R.drawable.mas_blanco);

        // MULTIPLY scales the icon's colours by the secondary colour, the same colour used for the
        // button text.
        morelogo.setColorFilter(AppSession.appConfig.getColorSecundario(),PorterDuff.Mode.MULTIPLY);

        Drawable[] array = comprarButton.getCompoundDrawables();
        // Only the left compound drawable is swapped for the tinted icon; the top, right and
        // bottom ones are passed back unchanged.
        comprarButton.setCompoundDrawablesWithIntrinsicBounds(morelogo,array[1],array[2],array[3]);


        // Cargar bonos disponibles de esta persona
        cargarBonosDisponibles();
    }

    @Override
    public void onResume() {
        super.onResume();
        // AppSession.init runs on every resume, including the first one right after onCreate,
        // which has already read AppSession.appConfig by then.
        AppSession.init(this);
    }

    /**
     * Needs AppSession.currentUser and appConfig to be set; it is called again after each purchase
     * outcome so the owned list reflects new bonos.
     */
    private void cargarBonosDisponibles() {
        // Realizar una llamada de bonos disponibles de la persona

        String secretKey = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, this).getSecretKey(AppSession.installationId);
        String url = "https://" + AppSession.appConfig.getHost() + getString(R.string.ruta_generica) + "Bonos/GetBonosDisponiblesPersona?idPersona=" +
                AppSession.currentUser.getId() + "&idInstalacion=" + AppSession.installationId + "&secretKey=" + secretKey;
        // Creating the task shows loadingBar, because its constructor runs here on the calling
        // thread.
        BonosDisponiblesTask bonosDisponiblesTask=new BonosDisponiblesTask();
        bonosDisponiblesTask.execute(url);
    }


    /**
     * Runs once per activity, because comprarBonos sets comprarRequested before calling it, unless
     * the list could not be had (procesarBonosParaComprar then clears comprarRequested).
     */
    private void cargarBonosParaComprar() {
        // Realizar una llamada de bonos para comprar de la persona

        String secretKey = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, this).getSecretKey(AppSession.installationId);
        // Unlike the owned-list request, this one also sends idTipoCliente, taken from
        // AppSession.getActiveCenterCode.
        String url = "https://" + AppSession.appConfig.getHost() + getString(R.string.ruta_generica) + "Bonos/GetBonosParaComprar?idPersona=" +
                AppSession.currentUser.getId() + "&idInstalacion=" + AppSession.installationId + "&idTipoCliente=" + AppSession.getActiveCenterCode() + "&secretKey=" + secretKey;
        new BackgroundTask(this) {
            // Carries the response from doInBackground to onPostExecute.
            String resultado;

            @Override
            public void doInBackground() {
                resultado = fetchBonosParaComprar(url);
            }

            @Override
            public void onPostExecute() {
                procesarBonosParaComprar(resultado);
            }
        }.execute();
    }


    /**
     * AsyncTask for the owned list: doInBackground runs the GET on a worker thread and
     * onPostExecute updates the views on the UI thread. A null result is reported as no
     * connection, a literal "null" body in any case as a server problem, and anything else is
     * parsed.
     */
    class BonosDisponiblesTask extends AsyncTask<String, String, String> {

        public BonosDisponiblesTask()
        {
            loadingBar.setVisibility(View.VISIBLE);
        }
        @Override
        protected String doInBackground(String... parametros) {
            // Cleared before the request; parseBonosDisponibles sets it true again only after the
            // whole array is read.
            listaBonosCargada=false;
            return HttpClient.get(parametros[0]);
        }

        @Override
        protected void onPostExecute(String resultadoObtenido) {
            loadingBar.setVisibility(View.INVISIBLE);
            if (resultadoObtenido != null)  {//Ha habido respuesta
                if(resultadoObtenido.equalsIgnoreCase("null")) {
                    Toast.makeText(BonosActivity.this, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
                } else {
                    // Hay lista de bonos, mostrar en tabla
                    parseBonosDisponibles(resultadoObtenido);
                    // After a parse failure bonosDisponibles is an empty or partial list, never
                    // null, so this check still runs; an empty list shows the no-bonos text
                    // instead of the recycler.
                    if ( bonosDisponibles.size() >= 1 ) {
                        mostrarAdaptadorBonos();
                        mostrarListaBonos();
                    } else {
                        mostrarMensajeVacio();
                    }
                }
            } else {
                Toast.makeText(BonosActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Button handler. On the first tap comprarRequested is false, so the request starts. Once the
     * list has arrived with items, later taps only show the overlay again, with no new request.
     * While the first request is still running bonosComprar is null, so the third branch shows the
     * not-available toast.
     */
    public void comprarBonos(View v) {
        if ( comprarDataLoaded && comprarRequested && bonosComprar.size()>0) {
            mostrarDialogoAnadir();
        }
        else if (!comprarRequested) {
            comprarRequested=true;
            cargarBonosParaComprar();
        } else if (bonosComprar==null || bonosComprar.size()<=0) {
            Toast.makeText(this, R.string.bonos_no_diponibles_compra, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.cargando_datos, Toast.LENGTH_SHORT).show();
        }
    }

    public void irTPV(View v) {
    }

    // Cargar los bonos para comprar
    public String fetchBonosParaComprar(String url) {
        // Called from the purchase-list task's doInBackground; like fetchRespuestaPago it clears
        // listaBonosCargada before the blocking GET.
        listaBonosCargada=false;
        return HttpClient.get(url);
    }

    // Pago de bono
    public String fetchRespuestaPago(String urlPago) {
        listaBonosCargada=false;
        return HttpClient.get(urlPago);
    }

    // Realiza la llamada con los datos del bono a comprar llamando a la acción correspondiente según el tipo de pago.
    public String enviarPago(BonoCompra bonoCompra) {
        // Reads tipoPago, which the dialog listener set just before starting the task.
        String secretKey = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, this).getSecretKey(AppSession.installationId);
        // Items of activity type 220 are bought through idBonoAlternativo; every other type uses
        // the item's own id.
        final int idBono = (bonoCompra.idTipoDeActividad == 220) ? bonoCompra.idBonoAlternativo : bonoCompra.id;
        PagoUrlBuilder constructorUrl = new PagoUrlBuilder(getApplicationContext());
        // tipoPago 5 goes out as tipoDePago=0 and every other code unchanged: tipoPago 2 is sent
        // as 2, 5 as 0. importe is appended with Java's default double formatting, e.g. 12.5 or
        // 0.0.
        String urlPago =  constructorUrl.getUrlBase() +
                "?idInstalacion=" + AppSession.installationId + "&idPersona=" + AppSession.currentUser.getId() +
                "&idTipoDeActividad=" + bonoCompra.idTipoDeActividad + "&idBono=" + idBono +
                "&importe=" + bonoCompra.importe + "&tipoDePago=" +
                (tipoPago == 5 ? 0 : tipoPago) +  "&secretKey=" + secretKey;
        return fetchRespuestaPago(urlPago);
    }

    @Override
    public void onBonoSeleccionado(BonoCompra bono) {
        // An exactly zero price skips the method choice and shows a confirm dialog whose positive
        // button sets tipoPago 5 and starts the purchase.
        if (bono.importe==0.0) {
            new AlertDialog.Builder(BonosActivity.this)
                    .setTitle(getString(R.string.confirmar_compra))
                    .setPositiveButton(getString(R.string.aceptar), new ConfirmarCompraListener(this, bono))
                    .setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        } else {
            // Lists only the methods the last purchase-list response allowed; the labels are
            // passed on so MetodoPagoListener can map the picked text back to a tipoPago.
            List<String> options = new ArrayList<>();
            if ( permitirPagarTPV ) options.add(getString(R.string.PagarTarjeta));
            if ( permitirPagarPaypal ) options.add(getString(R.string.PagarPaypal));
            // Credit is offered only if the balance covers the price: with credito 10 and importe
            // 12.5 the option is left out, with credito 15 it is shown.
            if ( permitirPagarCredito && credito >= bono.importe) options.add(getString(R.string.PagarCredito));
            final String[] DialogArgs = options.toArray(new String[options.size()]);
            ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, DialogArgs);
            final AlertDialog formularioPago = new AlertDialog.Builder(BonosActivity.this)
                    .setTitle(getString(R.string.ElijeMetodoDePago))
                    .setAdapter(aa, new MetodoPagoListener(this, DialogArgs, bono))
                    .create();
            formularioPago.show();
            // Runs after show(), once the dialog's list has been built, to highlight the first
            // option.
            formularioPago.getListView().setSelection(0);
        }
    }

    /**
     * Closing the server's result dialog hides the buy overlay and reloads the owned list so a new
     * purchase appears.
     */
    private void onDialogoAceptado(DialogInterface dialog, int which) {
        addBonoDialog.setVisibility(View.INVISIBLE);
        anadirDialogVisible=false;
        cargarBonosDisponibles();
    }

    /**
     * onPostExecute target of cargarBonosParaComprar. The overlay opens only when the list has at
     * least one item and buying is allowed; an allowed but empty list shows the server's Mensaje,
     * a disallowed one the generic not-available text.
     */
    public void procesarBonosParaComprar(String resultadoBonosParaComprar) {
        loadingBar.setVisibility(View.INVISIBLE);
        if (resultadoBonosParaComprar != null) {//Ha habido respuesta
            if(resultadoBonosParaComprar.equalsIgnoreCase("null")) {
                Toast.makeText(BonosActivity.this, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
            } else {
                //Hay un json valido
                parseBonosParaComprar(resultadoBonosParaComprar);
                if ( bonosComprar.size() >= 1 && permitirComprar ) {
                    mostrarAdaptadorComprar();
                    mostrarDialogoAnadir();
                } else {
                    if (permitirComprar)
                        Toast.makeText(BonosActivity.this, mensaje, Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(BonosActivity.this, R.string.bonos_no_diponibles_compra, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(BonosActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
        }
        // A list that could not be had is asked for again on the next tap
        if (!comprarDataLoaded) comprarRequested=false;
    }

    /**
     * Handles enviarPago's response. Besides null, a body of "null" or "KO" in any case counts as
     * a failed purchase. tipoPago 0 and 5 hand the response to TPVActivity under request code
     * 1001; every other code expects JSON with compraBonoRealizada and mensaje.
     */
    public void procesarRespuestaPago(String resultadoPago) {
        paymentBar.setVisibility(View.INVISIBLE);
        if (resultadoPago != null) {//Ha habido respuesta
            if(resultadoPago.equalsIgnoreCase("null") || resultadoPago.equalsIgnoreCase("KO")) {
                Toast.makeText(BonosActivity.this, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
            } else {
                //Hay un json valido
                if (tipoPago == 0) { // Pago con tarjeta
                    // Extras read by TPVActivity: tipoDePago 0 for a card payment plus pagoViene
                    // 1; the result comes back to onActivityResult under 1001.
                    Intent i = new Intent(BonosActivity.this, TPVActivity.class);
                    i.putExtra("tipoDePago", 0);//Aqui le decimos al TPV que es el pago por tarjeta
                    i.putExtra("pagoViene", 1);
                    Log.e("RECILAR",resultadoPago);
                    tpvLaunched = true;
                    // TPVOperation is used for TPV mode -1 or above or when the demo string is
                    // non-empty, as TPVActivity reads it; only otherwise is the test operation sent.
                    if ( AppSession.appConfig.getTpvMode() >= -1 || !getString(R.string.demo).isEmpty() )
                        i.putExtra("TPVOperacion", new TPVOperation(resultadoPago));
                    else {
                        i.putExtra("TPVOperacion", new OperacionPruebaTPV(resultadoPago));
                    }
                    startActivityForResult(i, 1001);
                } else if (tipoPago == 5) {
                    Intent i = new Intent(BonosActivity.this, TPVActivity.class);
                    i.putExtra("tipoDePago", 5);
                    i.putExtra("pagoViene", 1);
                    tpvLaunched = true;
                    if ( AppSession.appConfig.getTpvMode() >= -1 || !getString(R.string.demo).isEmpty() )
                        i.putExtra("TPVOperacion", new TPVOperation(resultadoPago));
                    else {
                        i.putExtra("TPVOperacion", new OperacionPruebaTPV(resultadoPago));
                    }
                    startActivityForResult(i, 1001);
                } else {
                    String mensaje,tituloDialogo;
                    try {
                        JSONObject jsonRespuesta = new JSONObject(resultadoPago);
                        // getBoolean and getString throw when their key is missing, which lands in
                        // the catch below.
                        if (jsonRespuesta.getBoolean("compraBonoRealizada")) {
                            tituloDialogo = "Bono comprado correctamente";
                        } else {
                            tituloDialogo = "No se ha podido comprar el bono";
                        }
                        mensaje = jsonRespuesta.getString("mensaje");

                        new AlertDialog.Builder(context)
                                .setTitle(tituloDialogo).setMessage(mensaje)
                                .setNegativeButton(getString(R.string.aceptar), (dialog, which) -> { onDialogoAceptado(dialog, which);})
                                .create().show();
                    } catch (Exception e) {
                        // A response that is not the expected JSON is reported, and the owned list
                        // is reloaded just as after the result dialog.
                        e.printStackTrace();
                        Toast.makeText(BonosActivity.this, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
                        cargarBonosDisponibles();
                    }
                }
            }
        } else {
            Toast.makeText(BonosActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
        }
    }

    private void mostrarListaBonos()
    {
        // Ocultar mensaje de que no hay bonos disponibles...
        noBonosText.setVisibility(View.GONE);
        bonosRecycler.setVisibility(View.VISIBLE);
    }

    /**
     * Marks the overlay open so onBackPressed can close it.
     */
    private void mostrarDialogoAnadir()
    {
        anadirDialogVisible=true;
        addBonoDialog.setVisibility(View.VISIBLE);
    }
    private void mostrarMensajeVacio()
    {
        bonosRecycler.setVisibility(View.GONE);
        noBonosText.setVisibility(View.VISIBLE);

    }



    public void parseBonosDisponibles(String respuestaListaBonos)
    {
        // A fresh list on each call, created before parsing, so the field is non-null even when
        // parsing fails partway.
        bonosDisponibles= new ArrayList<>();
        try {
            JSONArray ListaBonos= new JSONArray(respuestaListaBonos);

            JSONObject jbono;
            for (int i = 0; i < ListaBonos.length(); i++) {
                jbono = ListaBonos.getJSONObject(i);
                Bono bono = new Bono();
                bono.cargarDesdeJson(jbono);
                // Inactive bonos are dropped: an array of three with one inactive yields two rows.
                if (bono.activo)
                    bonosDisponibles.add(bono);
            }
            listaBonosCargada=true;
        } catch (Exception e) {
            // On error the items parsed so far stay in the list and listaBonosCargada stays false.
            Toast.makeText(BonosActivity.this, R.string.problemasTecnicos, Toast.LENGTH_LONG).show();
        }
    }

    public void parseBonosParaComprar(String respuestaBonosParaComprar)
    {
        // Replaced on every parse, so the overlay never shows items from an older response.
        bonosComprar= new ArrayList<>();        try {
        JSONObject jsonResultado = new JSONObject(respuestaBonosParaComprar);
        if (!jsonResultado.isNull("PermitirComprar")) {
            permitirComprar = jsonResultado.getBoolean("PermitirComprar");
        }
        if (!jsonResultado.isNull("PermitirPagarTPV")) {
            permitirPagarTPV = jsonResultado.getBoolean("PermitirPagarTPV");
        }
        if (!jsonResultado.isNull("PermitirPagarPaypal")) {
            permitirPagarPaypal = jsonResultado.getBoolean("PermitirPagarPaypal");
        }
        if (!jsonResultado.isNull("PermitirPagarCredito")) {
            permitirPagarCredito = jsonResultado.getBoolean("PermitirPagarCredito");
        }
        if (!jsonResultado.isNull("PermitirPagosPendientes")) {
            permitirPagosPendientes = jsonResultado.getBoolean("PermitirPagosPendientes");
        }
        if (!jsonResultado.isNull("Credito")) {
            credito = jsonResultado.getDouble("Credito");
        }
        if (!jsonResultado.isNull("Mensaje")) {
            mensaje = jsonResultado.getString("Mensaje");
        }
        // A missing or null ListaBonos leaves the list empty, which still counts as a completed
        // parse and sets comprarDataLoaded.
        JSONArray ListaBonosCompra = null;
        if (!jsonResultado.isNull("ListaBonos")) {
            ListaBonosCompra = jsonResultado.getJSONArray("ListaBonos");
        }
        JSONObject jbono;
        if (ListaBonosCompra != null) {
            for (int i = 0; i < ListaBonosCompra.length(); i++) {
                jbono = ListaBonosCompra.getJSONObject(i);
                BonoCompra bono = new BonoCompra();
                bono.cargarDesdeJson(jbono);
                bonosComprar.add(bono);
            }
        }

        // Set only after a full parse; a failure leaves comprarDataLoaded false, so the next
        // comprarBonos tap asks for the list again.
        comprarDataLoaded=true;
    } catch (Exception e) {
        Toast.makeText(BonosActivity.this, R.string.problemasTecnicos, Toast.LENGTH_LONG).show();
    }
    }

    private void mostrarAdaptadorBonos()
    {
        BonosAdapter BonoAdapter= new BonosAdapter(BonosActivity.this,bonosDisponibles);

        bonosRecycler.setAdapter(BonoAdapter);
    }
    private void mostrarAdaptadorComprar()
    {
        // Mostrar en la lista los bonos disponibles para comprar
        ComprarAdapter BonosComprarAdapter= new ComprarAdapter(BonosActivity.this,bonosComprar);
        // Registers this activity so a tap on an item reaches onBonoSeleccionado.
        BonosComprarAdapter.setListener(this);
        comprarRecycler.setAdapter(BonosComprarAdapter);
    }

    public int nivelBajo=25;
    public int nivelMedio=55;
    public int nivelAlto=75;

    boolean tpvLaunched;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1001 is the TPVActivity purchase; with RESULT_OK the overlay is hidden at once
        // and pagoDialogVisible cleared.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                addBonoDialog.setVisibility(View.INVISIBLE);
                pagoDialogVisible=false;
                cargarBonosDisponibles();
            }
        }

        // Every returned result, of any request code and whether successful or not, reloads the
        // owned list.
        cargarBonosDisponibles();

        // The overlay is hidden 3 seconds later
        addBonoDialog.postDelayed(() -> {
            anadirDialogVisible=false;
            addBonoDialog.setVisibility(View.INVISIBLE);
        }, 3000);

    }

    @Override
    public void onBackPressed() {
        // Back closes open state in order: the payment flag first, then the add overlay; only when
        // neither is set does super handle it and leave the screen.
        if (pagoDialogVisible) {
            addBonoDialog.setVisibility(View.GONE);
            pagoDialogVisible=false;
        }
        else if (anadirDialogVisible) {
            addBonoDialog.setVisibility(View.INVISIBLE);
            anadirDialogVisible=false;
        } else
            super.onBackPressed();
    }
}
