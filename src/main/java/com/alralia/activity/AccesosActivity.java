/*
 * Shows one person's access records for a single month, fetched from the server. onCreate styles
 * the views, gets a per-installation secret key and sends a first request with no month. derecha
 * and izquierda then request the next or previous month, worked out from currentMonth. Every reply
 * goes to showResponse, which takes the month from the reply's "Fecha", relabels the header, and
 * either fills the list through showAccesos or shows the empty label. dataLoaded keeps the arrow
 * handlers inert until a reply has parsed, since currentMonth is only set there.
 */
package com.alralia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.session.AppSession;
import app.session.AppUtils;
import tasks.BackgroundTask;
import com.psapp_g2.R;
import com.alralia.gestores.SecretKeyManager;
import base.BaseActivity;
import network.HttpClient;
import adapters.AccesosAdapter;
import model.Acceso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccesosActivity extends BaseActivity {
	
    AccesosAdapter adapter;	
    ListView listView;
    ProgressBar progressBar;
	TextView monthLabel, noAccesosLabel;
	/**
	 * currentMonth holds a yyyyMM string taken from the server reply. secretKey is set once in
	 * onCreate and appended to every request URL.
	 */
	String secretKey, currentMonth;
	public int pageOffset = 0;
	/**
	 * Becomes true only after a reply has been parsed without an exception. Both arrow handlers
	 * return early until then.
	 */
	boolean dataLoaded = false;
	
	/**
	 * Reads the year from the first four characters of currentMonth and the month from the next
	 * two, then steps one month and wraps across years. For example, a currentMonth ending in "12"
	 * with next=true gives month 13, which wraps to 1 with the year plus one, so the result ends
	 * in "01".
	 */
	private String shiftMonth(boolean next) {
	    int month = Integer.parseInt(currentMonth.substring(4, 6));
	    int year = Integer.parseInt(currentMonth.substring(0, 4));
	    
	    month = next ? month + 1 : month - 1;
	    
	    if (month > 12) {
	      month = 1;
	      year++;
	    } else if (month < 1) {
	      month = 12;
	      year--;
	    }
	    
	    // Pads one-digit months to two characters so the result keeps the yyyyMM shape that
	    // monthName and the next shiftMonth call expect. For example, 3 becomes "03".
	    String monthStr = month > 9 ? Integer.toString(month) : "0" + month;
	    return year + monthStr;
	}

	public void derecha(View v)
	{
	    // currentMonth is not changed here. It only moves when the server answers with its own
	    // "Fecha", so the shown month always follows the server reply; before that, there is no
	    // month to step from.
	    if (!dataLoaded) return;
	    String nextMonth = shiftMonth(true);
	    
	    // Same URL as the one built in onCreate, plus a fecha parameter for the target month. The
	    // reply's Fecha, not nextMonth, is what becomes currentMonth in showResponse.
	    String url = "https://" + AppSession.appConfig.getHost() + 
	                 getString(R.string.ruta_generica) + "Accesos/GetAccesosXPersona?" +
	                 "idInstalacion=" + AppSession.appConfig.getInstallationId() + 
	                 "&idPersona=" + AppSession.currentUser.getId() + 
	                 "&secretKey=" + secretKey + 
	                 "&fecha=" + nextMonth;
	    
	    // Show loading
	    progressBar.setVisibility(View.VISIBLE);
	    // Hides the empty label while loading. showResponse shows it again only when the reply's
	    // Accesos is null.
	    noAccesosLabel.setVisibility(View.GONE);
	    
	    // fetchAccesos is called from doInBackground, and its result is handed to showResponse
	    // from onPostExecute. The task takes the clicked view's context cast to an Activity.
	    new BackgroundTask((Activity) v.getContext()) {
	      String response;
	      
	      @Override
	      public void doInBackground() {
	        response = fetchAccesos(url);
	      }
	      
	      @Override
	      public void onPostExecute() {
	        showResponse(response);
	      }
	    }.execute();
	}

	/**
	 * Mirrors derecha but steps back one month. A month of "01" wraps to "12" of the year before.
	 */
	public void izquierda(View v)
	{
	    if (!dataLoaded) return;
	    String prevMonth = shiftMonth(false);
	    
	    String url = "https://" + AppSession.appConfig.getHost() + 
	                 getString(R.string.ruta_generica) + "Accesos/GetAccesosXPersona?" +
	                 "idInstalacion=" + AppSession.appConfig.getInstallationId() + 
	                 "&idPersona=" + AppSession.currentUser.getId() + 
	                 "&secretKey=" + secretKey + 
	                 "&fecha=" + prevMonth;
	    
	    // Show loading
	    progressBar.setVisibility(View.VISIBLE);
	    noAccesosLabel.setVisibility(View.GONE);
	    
	    new BackgroundTask((Activity) v.getContext()) {
	      String response;
	      
	      @Override
	      public void doInBackground() {
	        response = fetchAccesos(url);
	      }
	      
	      @Override
	      public void onPostExecute() {
	        showResponse(response);
	      }
	    }.execute();
	}

	/**
	 * Builds "Name-yyyy" from currentMonth. A month code that monthName does not know gives an
	 * empty name, so the label reads "-yyyy".
	 */
	public void updateDateLabel() {
	    String year = currentMonth.substring(0, 4);
	    String month = monthName(currentMonth.substring(4, 6));
	    monthLabel.setText(month + "-" + year);
	}
	
	/**
	 * Hides the progress bar first in every case, then picks one of three outcomes. A null
	 * response shows the no-connection toast. A body equal to "null", ignoring case, shows the
	 * server-problem toast. Anything else is parsed as JSON. Any exception while parsing,
	 * including a missing "Fecha", shows the contact toast and leaves dataLoaded unchanged.
	 */
	public void showResponse(String response)
	{
	    progressBar.setVisibility(View.INVISIBLE);
	    
	    if (response != null) {
	      if (response.equalsIgnoreCase("null")) {
	        Toast.makeText(this, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
	      } else {
	        try {
	          JSONObject json = new JSONObject(response);
	          // Fecha is stored before Accesos is checked, so currentMonth and the label follow
	          // the reply even if a later step throws.
	          currentMonth = json.getString("Fecha");
	          updateDateLabel();
	          
	          if (json.isNull("Accesos")) {
	            noAccesosLabel.setVisibility(View.VISIBLE);
	            listView.setVisibility(View.GONE);
	          } else {
	            listView.setVisibility(View.VISIBLE);
	            noAccesosLabel.setVisibility(View.GONE);
	            showAccesos(json.getJSONArray("Accesos"));
	          }
	          // Set only once parsing has succeeded, and this is what enables the arrow handlers.
	          dataLoaded = true;
	        } catch (Exception e) {
	          Toast.makeText(this, R.string.contacte_centro_accesos, Toast.LENGTH_LONG).show();
	        }
	      }
	    } else {
	      Toast.makeText(this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
	    }
	  }
	
	/**
	 * Maps a two-digit month code to its string resource. Codes outside "01" to "12", including
	 * unpadded ones such as "1", return an empty string.
	 */
	public String monthName(String monthNum) {
	      String month = "";
	      switch(monthNum) {
	          case "01" : month = getString(R.string.Enero); break;
	          case "02" : month = getString(R.string.Febrero); break;
	          case "03" : month = getString(R.string.Marzo); break;
	          case "04" : month = getString(R.string.Abril); break;
	          case "05" : month = getString(R.string.Mayo); break;
	          case "06" : month = getString(R.string.Junio); break;
	          case "07" : month = getString(R.string.Julio); break;
	          case "08" : month = getString(R.string.Agosto); break;
	          case "09" : month = getString(R.string.Septiembre); break;
	          case "10" : month = getString(R.string.Octubre); break;
	          case "11" : month = getString(R.string.Noviembre); break;
	          case "12" : month = getString(R.string.Diciembre); break;
	      }
	      return month;
	  }
	
	
	/**
	 * Builds a new list and a new adapter on each call instead of updating the previous adapter.
	 * Fecha, Hora and Mensaje are read with getString, so a missing one throws. Nivel and
	 * Instalacion are optional and default to empty strings.
	 */
	public void showAccesos(JSONArray jsonArray)
	{
	    List<Acceso> accesosList = new ArrayList<>();
	    
	    try {
	      for (int i = 0; i < jsonArray.length(); i++) {
	        JSONObject jsonObject = jsonArray.getJSONObject(i);
	        Acceso acceso = new Acceso();
	        acceso.fecha = jsonObject.getString("Fecha");
	        acceso.hora = jsonObject.getString("Hora");
	        acceso.mensaje = jsonObject.getString("Mensaje");
	        acceso.nivel = "";
	        acceso.instalacion = "";
	        
	        if (jsonObject.has("Nivel")) {
	          acceso.nivel = jsonObject.getString("Nivel");
	        }
	        if (jsonObject.has("Instalacion")) {
	          acceso.instalacion = jsonObject.getString("Instalacion");
	        }
	        
	        accesosList.add(acceso);
	      }
	    } catch (Exception e) {
	      // A malformed entry stops parsing; the entries read so far are still shown
	    }
	    
	    adapter = new AccesosAdapter(this, accesosList);
	    listView.setAdapter(adapter);
	  }

	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_accesos);
	    setupBase();
	    
	    setTitle(AppSession.appConfig.getAppName());
	    
	    listView = findViewById(R.id.listView1);
	    progressBar = findViewById(R.id.pb1);
	    monthLabel = findViewById(R.id.dia);
	    noAccesosLabel = findViewById(R.id.noaccesos);
	    
	    // Backgrounds and arrow icons come from AppUtils.loadIconDrawable by numeric index, and
	    // text and background colors come from appConfig.
	    findViewById(R.id.activity_accesos).setBackground(AppUtils.loadIconDrawable(9, getResources(), getApplicationContext()));
	    findViewById(R.id.fondo).setBackground(AppUtils.loadIconDrawable(10, getResources(), getApplicationContext()));
	    
	    ((TextView) findViewById(R.id.imageView11)).setTextColor(AppSession.appConfig.getTextColor());
	    findViewById(R.id.imageView11).setBackgroundColor(AppSession.appConfig.getBackgroundColor());
	    ((TextView) findViewById(R.id.dia1)).setTextColor(AppSession.appConfig.getTextColor());
	    findViewById(R.id.dia1).setBackgroundColor(AppSession.appConfig.getBackgroundColor());
	    ((TextView) findViewById(R.id.imageView21)).setTextColor(AppSession.appConfig.getTextColor());
	    findViewById(R.id.imageView21).setBackgroundColor(AppSession.appConfig.getBackgroundColor());
	    
	    monthLabel.setTextColor(AppSession.appConfig.getTextColor());
	    monthLabel.setBackgroundColor(AppSession.appConfig.getBackgroundColor());
	    // The empty label uses the two colors swapped: the configured background color as its text
	    // color and the text color as its background.
	    noAccesosLabel.setTextColor(AppSession.appConfig.getBackgroundColor());
	    noAccesosLabel.setBackgroundColor(AppSession.appConfig.getTextColor());
	    
	    ((ImageView) findViewById(R.id.imageView1)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	    ((ImageView) findViewById(R.id.imageView1)).setImageDrawable(AppUtils.loadIconDrawable(113, getResources(), getApplicationContext()));
	    ((ImageView) findViewById(R.id.imageView2)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	    ((ImageView) findViewById(R.id.imageView2)).setImageDrawable(AppUtils.loadIconDrawable(114, getResources(), getApplicationContext()));
	    
	    // Reset here so the arrow handlers stay inert until this activity's first reply has
	    // parsed.
	    pageOffset = 0;
	    dataLoaded = false;
	    
	    // The key is scoped to the installation id and fetched once. The initial request and both
	    // arrow requests reuse it.
	    secretKey = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, this).getSecretKey(AppSession.appConfig.getInstallationId());
	    // The first request has no fecha parameter, so the month shown comes entirely from the
	    // reply's Fecha.
	    final String url = "https://" + AppSession.appConfig.getHost() + 
	                       getString(R.string.ruta_generica) + "Accesos/GetAccesosXPersona?" +
	                       "idInstalacion=" + AppSession.appConfig.getInstallationId() + 
	                       "&idPersona=" + AppSession.currentUser.getId() + 
	                       "&secretKey=" + secretKey;
	    
	    // Load initial data
	    progressBar.setVisibility(View.VISIBLE);
	    noAccesosLabel.setVisibility(View.GONE);
	    
	    // Uses this activity as the task's context, while the arrow handlers pass the clicked
	    // view's context.
	    new BackgroundTask(this) {
	      String response;
	      
	      @Override
	      public void doInBackground() {
	        response = fetchAccesos(url);
	      }
	      
	      @Override
	      public void onPostExecute() {
	        showResponse(response);
	      }
	    }.execute();
	  }

	  @Override
	  public void onResume() {
	    super.onResume();
	    AppSession.init(this);
	  }

	  /**
	   * Passes the URL to HttpClient.get and returns its result as is. showResponse treats a null
	   * return as no connection.
	   */
	  public String fetchAccesos(String url) {
	    return HttpClient.get(url);
	  }
	}
