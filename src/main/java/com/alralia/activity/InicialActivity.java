/*
 * Holds a start screen that either opens the login or, in a second instance started with the extra
 * action set to cargarCentros, downloads the installations and lets the user pick a province and
 * then a centre. CentrosTask fetches the list off the main thread, and its onPostExecute fills
 * centrosPorProvincia. showProvincias and showCentros read that map afterwards. provinciaElegida
 * records which of the two lists is on screen, so back steps from centres to provinces. Picking a
 * centre passes its id to UnificadaActivity as a fresh task and closes this screen.
 */
package com.alralia.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import base.BaseActivity;

import com.psapp_g2.R;
import com.alralia.gestores.SecretKeyManager;

import network.HttpClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only a container for the nested activity; it declares no members of its own.
 */
public class InicialActivity {

    /**
     * Pantalla de inicio generica: entrar (LoginActivity) o buscar el centro.
     * Con el extra action = "cargarCentros" lista las provincias y despues los centros de la elegida;
     * el centro elegido se comprueba como un codigo (UnificadaActivity, CodeEntryFragment) y, si vale,
     * pasa a ser la instalacion y se descarga su configuracion.
     */
    public static class ProvisportGenericaActivity extends BaseActivity {
        /**
         * Bound in onCreate and used later by the list methods and by CentrosTask, so they are set
         * before any of those run.
         */
        TextView titulo;
        Button entrarButton;
        Button buscarButton;
        ProgressBar progressBar;
        ListView lista;
        /** Provincia -> centros (nombre, id), ordenado por provincia. */
        TreeMap<String, List<Centro>> centrosPorProvincia = new TreeMap<>();
        /** Provincia elegida, o null mientras se muestran las provincias. */
        String provinciaElegida;

        /**
         * One downloaded installation: id comes from IDInstalacion and nombre from Nombre, while
         * its province is the map key it is stored under.
         */
        static class Centro {
            int id;
            String nombre;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_inicial_generica);

            titulo = findViewById(R.id.titulo_generica);
            entrarButton = findViewById(R.id.btn_entrar_generica);
            buscarButton = findViewById(R.id.btn_buscar_centro);
            progressBar = findViewById(R.id.pb_centros);
            lista = findViewById(R.id.lista_centros);

            entrarButton.setOnClickListener(v -> startActivity(new Intent(this, LoginActivity.class)));
            // Starts a second instance of this same activity in list mode; this instance stays
            // below it with its buttons, so back from the province list returns here.
            buscarButton.setOnClickListener(v -> {
                Intent intent = new Intent(this, ProvisportGenericaActivity.class);
                intent.putExtra("action", "cargarCentros");
                startActivity(intent);
            });

            // Only the list-mode instance hides the buttons and starts the download; the plain
            // instance never fills centrosPorProvincia.
            if ("cargarCentros".equals(getIntent().getStringExtra("action"))) {
                entrarButton.setVisibility(View.GONE);
                buscarButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                new CentrosTask().execute();
            }
        }

        @Override
        public void onBackPressed() {
            // Desde la lista de centros se vuelve a la de provincias.
            if (provinciaElegida != null) {
                showProvincias();
            } else {
                super.onBackPressed();
            }
        }

        /**
         * Lists the map keys in the TreeMap's ascending, case-sensitive String order. The listener
         * captures the same list the adapter shows, so a tapped position maps back to its
         * province.
         */
        void showProvincias() {
            provinciaElegida = null;
            titulo.setText(R.string.elige_provincia);
            final List<String> provincias = new ArrayList<>(centrosPorProvincia.keySet());
            lista.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, provincias));
            lista.setOnItemClickListener((parent, view, pos, id) -> showCentros(provincias.get(pos)));
        }

        void showCentros(String provincia) {
            provinciaElegida = provincia;
            titulo.setText(R.string.elige_centro);
            // The key always exists here, since showCentros is only reached from a province taken
            // from this map's own keySet.
            final List<Centro> centros = centrosPorProvincia.get(provincia);
            List<String> nombres = new ArrayList<>();
            for (Centro c : centros) nombres.add(c.nombre);
            lista.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, nombres));
            lista.setOnItemClickListener((parent, view, pos, id) -> selectCentro(centros.get(pos)));
        }

        void selectCentro(Centro centro) {
            // El centro se comprueba como un código tecleado (CodeEntryFragment) antes de guardarlo.
            Intent intent = new Intent(this, UnificadaActivity.class).putExtra("codigoCentro", String.valueOf(centro.id));
            // NEW_TASK together with CLEAR_TASK drops this screen and the one below it, so back
            // from UnificadaActivity does not return to these lists.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }

        class CentrosTask extends AsyncTask<String, String, String> {

            @Override
            protected String doInBackground(String... params) {
                // The generic scope is used because no installation is chosen yet; the key changes
                // with the UTC date.
                SecretKeyManager secretKeyManager = new SecretKeyManager(ProvisportGenericaActivity.this);
                return HttpClient.get("https://" + getString(R.string.url_api) + getString(R.string.ruta_generica) + "InstalacionesApp/GetInstalacionesApp?secretKey=" + secretKeyManager.getSecretKey());
            }

            @Override
            protected void onPostExecute(String result) {
                progressBar.setVisibility(View.GONE);
                // A null response is reported as no connection, and the map stays empty with
                // nothing listed.
                if (result == null) {
                    Toast.makeText(ProvisportGenericaActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // Any parse failure, such as a row lacking IDInstalacion, Nombre or Provincia,
                    // jumps to the generic error toast; rows read before it stay in the map, but
                    // no list is shown.
                    JSONArray jsonInstalaciones = new JSONArray(result);
                    for (int i = 0; i < jsonInstalaciones.length(); i++) {
                        JSONObject jsonInstalacion = jsonInstalaciones.getJSONObject(i);
                        Centro centro = new Centro();
                        centro.id = jsonInstalacion.getInt("IDInstalacion");
                        centro.nombre = jsonInstalacion.getString("Nombre");
                        String provincia = jsonInstalacion.getString("Provincia");
                        // Groups rows by province text. Example: A in Madrid, B in Sevilla and C
                        // in Madrid give {Madrid: [A, C], Sevilla: [B]}.
                        if (!centrosPorProvincia.containsKey(provincia)) centrosPorProvincia.put(provincia, new ArrayList<>());
                        centrosPorProvincia.get(provincia).add(centro);
                    }
                    for (List<Centro> centros : centrosPorProvincia.values()) {
                        // Sorts names within each province ignoring case, so "alfa" comes before
                        // "Zeta".
                        Collections.sort(centros, (l, r) -> l.nombre.compareToIgnoreCase(r.nombre));
                    }
                    // Only reached when every row parsed.
                    showProvincias();
                } catch (Exception e) {
                    Toast.makeText(ProvisportGenericaActivity.this, R.string.ha_ocurrido_error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
