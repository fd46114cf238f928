package app.config;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.session.AppSession;

import com.psapp_g2.R;
import com.alralia.gestores.SecretKeyManager;

import model.AppConfig;
import network.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the configuration of the chosen centre and hands it to AssetDownloadFragment.
 */
public class ConfigFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View root = inflater.inflate(R.layout.fragment_descarga_configuracion, container, false);
        new ConfigTask().execute();
        return root;
    }


    class ConfigTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            SecretKeyManager secretKeyManager = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, getContext());
            String result = HttpClient.get("https://" + getString(R.string.url_api) + getString(R.string.ruta_generica) + "InstalacionesApp/GetConfiguracionInstalacionApp?idInstalacion=" + AppSession.installationId + "&versionConfiguracion=" + AppSession.configVersion + "&secretKey=" + secretKeyManager.getSecretKey(AppSession.installationId));
            // The chain's passport centres, which the login screen's region and centre lists show.
            try {
                AppConfig config = new AppConfig();
                config.fromJson(new JSONObject(result).getJSONObject("Configuracion"));
                if (config.getChainId() > 0) AppSession.loadChainCentres(HttpClient.get("https://" + getString(R.string.url_apibase) + "/api/installations/bychain?chainid=" + config.getChainId()));
            } catch (Exception e) {
                // no configuration or no centres: onPostExecute tells about the configuration
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (!isAdded()) return;
            if (result == null) {
                Toast.makeText(requireContext(), getString(R.string.SinConexionAlCentro), Toast.LENGTH_SHORT).show();
                return;
            }
            // Stays 0 on "KO" or any reply that is not JSON (or has no Code), which shows the generic error toast.
            int code = 0;
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(result);
                code = Integer.parseInt(jsonObject.get("Code").toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            switch (code) {
                case 0:
                    Toast.makeText(requireContext(), getString(R.string.ha_ocurrido_error), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    // Any other code carries the configuration, as LoginFragment reads it.
                    try {
                        AppConfig config = new AppConfig();
                        JSONObject configuracion = jsonObject.getJSONObject("Configuracion");
                        config.fromJson(configuracion);
                        // The URL part (URL_DarDeAlta, URL_RecordarCotnrase\u00f1a) travels inside Configuracion.
                        AppSession.parseUrls(configuracion.toString());

                        AssetDownloadFragment assetDownloadFragment = new AssetDownloadFragment();
                        Bundle args = new Bundle();
                        args.putParcelable("conf", config);
                        assetDownloadFragment.setArguments(args);
                        getParentFragmentManager().beginTransaction()
                                .replace(R.id.container, assetDownloadFragment, "descargarassets")
                                .commit();
                    } catch (JSONException e) {
                        Toast.makeText(requireContext(), getString(R.string.ha_ocurrido_error), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 202:
                    Toast.makeText(requireContext(), getString(R.string.no_es_posible_acceder), Toast.LENGTH_SHORT).show();
                    break;
                case 403:
                    new AlertDialog.Builder(requireContext())
                            .setTitle(getString(R.string.servicio_no_disponible))
                            .setMessage(getString(R.string.servicio_no_disponible_largo))
                            .setNegativeButton("ACEPTAR", null)
                            .show();
                    break;
            }
        }
    }
}
