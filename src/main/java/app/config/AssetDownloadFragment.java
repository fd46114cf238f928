/*
 * Works out which customisation assets the server has newer than the cached config, downloads them
 * one by one in a background task behind a progress bar, then stores the server config and opens
 * the next screen. onCreate must run before onCreateView: it reads the server config from the
 * "conf" argument, keeps the cached config only when the config versions match, and fills the
 * slot-to-id table. onCreateView queues ids from the version lists and starts DownloadTask. That
 * task reads the same fields and sets failed entries to version "0" before saving.
 */
package app.config;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import model.AppConfig;
import network.HttpClient;
import app.session.AppSession;
import app.session.AppUtils;
import app.util.ArrayUtils;

import com.psapp_g2.R;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.gestores.SecretKeyManager;

import java.util.ArrayList;

/**
 ** 0 - 20
 ** 90 - 99
 ** 100 - 130
 ** 1000000 + [textos personalizados]
 */
public class AssetDownloadFragment extends Fragment {

    /**
     * Its maximum is the number of queued assets plus one; DownloadTask advances it after each
     * asset.
     */
    ProgressBar progressBar;
    /**
     * Server config from the "conf" argument; DownloadTask edits its version lists and
     * installation id before it is saved.
     */
    AppConfig remoteConfig;
    /**
     * Null means every asset counts as outdated; it holds AppSession.appConfig only when that
     * config's version equals the server's.
     */
    AppConfig cachedConfig;


    /**
     * Icon index i maps to id 90 + i, e.g. index 3 queues 93, so the server's icon list may hold
     * at most ten entries.
     */
    final int[] rangeIds90 = {90,91,92,93,94,95,96,97,98,99};
    /**
     * Photo index i maps to id 100 + i, e.g. index 5 queues 105, covering 31 photo slots.
     */
    final int[] rangeIds100 = {100,101,102,103,104,105,106,107,108,109,110,111,112,113,114,115,116,117,118,119,120,121,122,123,124,125,126,127,128,129,130} ;

    /**
     * Image slot index to server image id, filled in onCreate with 21 entries, e.g. slot 0 is id
     * 9; DownloadTask uses it to turn a failed id back into its slot.
     */
    ArrayList<Integer> assetIds = new ArrayList<Integer>();
    /**
     * Kept so onDestroyView can cancel the download.
     */
    DownloadTask downloadTask = null;

    /**
     * Checked in this order: a pending reloadPersona wins, then autoLogin, then passport or sid
     * mode go to the login screen, and anything else opens ProvisportGenericaActivity.
     */
    public static Intent createHomeIntent(Context context) {
        if (UnificadaActivity.reloadPersona != null) {
            return new Intent(context, MenuCenterActivity.class);
        }
        if (UnificadaActivity.autoLogin) {
            return new Intent(context, FullLoginActivity.class);
        }
        return (AppSession.isPassport || AppSession.isSid) ? new Intent(context, FullLoginActivity.class) : new Intent(context, ProvisportGenericaActivity.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance){
        View root = inflater.inflate(R.layout.fragment_descarga_assets,container,false);
        ((InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(root.getWindowToken(), 0);


        progressBar = root.findViewById(R.id.descargabar);
        TextView textView = root.findViewById(R.id.textdescarga);
        requireActivity().findViewById(R.id.main_splash).setBackground(AppUtils.loadIconDrawable(9, getResources(), getContext()));
        // Passport or sid mode shows the app name; otherwise the per-chain preference
        // PRIMERAVEZCADENA plus chain id picks the welcome text when true and the first-time text
        // when false or unset.
        if (AppSession.isPassport || AppSession.isSid) {
            textView.setText(getString(R.string.app_name) + "\n\n" + getString(R.string.descargando) + "\n");
        } else if (AppSession.appConfig != null && requireActivity().getApplicationContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getBoolean("PRIMERAVEZCADENA" + AppSession.appConfig.getChainId(), false)) {
            textView.setText(remoteConfig.getWelcomeText() + "\n\n" + getString(R.string.descargando) + "\n");
        } else {
            textView.setText(remoteConfig.getFirstTimeText() + "\n\n" + getString(R.string.descargando) + "\n");
        }

        ArrayList<Integer> assetsDownload = new ArrayList<Integer>();
        // Parsed from a string resource, so it must hold an integer or parseInt throws.
        final int independentChainApp = Integer.parseInt(getString(R.string.EsAppIndependienteCadena));
        // The else branch runs only for passport builds whose value is neither 0 nor 9999 while no
        // reloadPersona is pending.
        if (UnificadaActivity.reloadPersona != null || independentChainApp == 0 || independentChainApp == 9999 || !AppSession.isPassport) {
            int imageIndex = 0;
            // An entry is queued when there is no cache, the cached list is empty, or the server
            // version is greater as a number, e.g. "12" beats "9" though it loses as text; the
            // cached list must be at least as long as the server's.
            for (String imageVersion : this.remoteConfig.getImageVersions()) {
                // Image entry imageIndex maps to asset id assetIds.get(imageIndex), e.g. index 2 gives id 17; versions
                // compare as longs, so a non-numeric version throws.
                if (this.cachedConfig == null || this.cachedConfig.getImageVersions().size() == 0 || Long.parseLong(imageVersion) > Long.parseLong(this.cachedConfig.getImageVersions().get(imageIndex))) {
                    assetsDownload.add(this.assetIds.get(imageIndex));
                }
                imageIndex++;
            }
            for (String stringsVersion : this.remoteConfig.getStringsVersions()) {
                // Every server strings version is compared with the first cached one, and each
                // newer one queues the marker 2000000, which DownloadTask treats as the strings
                // file because it exceeds 1000000.
                if (this.cachedConfig == null || this.cachedConfig.getStringsVersions().size() == 0 || Long.parseLong(stringsVersion) > Long.parseLong(this.cachedConfig.getStringsVersions().get(0))) {
                    assetsDownload.add(2000000);
                }
            }
            int iconIndex = 0;
            for (String iconVersion : this.remoteConfig.getIconVersions()) {
                if (this.cachedConfig == null || this.cachedConfig.getIconVersions().size() == 0 || Long.parseLong(iconVersion) > Long.parseLong(this.cachedConfig.getIconVersions().get(iconIndex))) {
                    assetsDownload.add(this.rangeIds90[iconIndex]);
                }
                iconIndex++;
            }
            int photoIndex = 0;
            for (String photoVersion : this.remoteConfig.getPhotoVersions()) {
                if (this.cachedConfig == null || this.cachedConfig.getPhotoVersions().size() == 0 || Long.parseLong(photoVersion) > Long.parseLong(this.cachedConfig.getPhotoVersions().get(photoIndex))) {
                    assetsDownload.add(this.rangeIds100[photoIndex]);
                }
                photoIndex++;
            }
        } else {
            // Only these indexes are downloaded in this mode
            int[] assetVector = {0, 1, 4, 5, 8, 9, 10, 100, 101, 102, 113, 114, 115, 116, 117};
            // Images are filtered by slot index, e.g. slot 4 queues id 7 while slot 2 is skipped.
            int imageIndex = 0;
            for (String imageVersion : this.remoteConfig.getImageVersions()) {
                if (this.cachedConfig == null || this.cachedConfig.getImageVersions().size() == 0 || Long.parseLong(imageVersion) > Long.parseLong(this.cachedConfig.getImageVersions().get(imageIndex))) {
                    if(ArrayUtils.contains(assetVector, imageIndex)) {
                        assetsDownload.add(this.assetIds.get(imageIndex));
                    }
                }
                imageIndex++;
            }
            int photoIndex = 0;
            for(String photoVersion: this.remoteConfig.getPhotoVersions()){
                if(this.cachedConfig == null || this.cachedConfig.getPhotoVersions().size() == 0 || Long.parseLong(photoVersion) > Long.parseLong(this.cachedConfig.getPhotoVersions().get(photoIndex))){
                    // Photos are filtered by id instead, so only 100, 101, 102 and 113 to 117
                    // qualify, e.g. photo index 13 gives 113 and is queued. Strings are never
                    // queued in this branch.
                    if(ArrayUtils.contains(assetVector, this.rangeIds100[photoIndex])) {
                        assetsDownload.add(this.rangeIds100[photoIndex]);
                    }
                }
                photoIndex++;
            }
            int iconIndex = 0;
            // Icons are not filtered here.
            for(String iconVersion: this.remoteConfig.getIconVersions()){
                if(this.cachedConfig == null || this.cachedConfig.getIconVersions().size() == 0 || Long.parseLong(iconVersion) > Long.parseLong(this.cachedConfig.getIconVersions().get(iconIndex))){
                    assetsDownload.add(this.rangeIds90[iconIndex]);
                }
                iconIndex++;
            }
        }
        // With n queued assets the maximum is n + 1 and each update sets index + 1, so after the
        // last asset the bar shows n, e.g. 3 of 4; with none queued it stays at 0 of 1.
        this.progressBar.setMax(assetsDownload.size() + 1);
        this.progressBar.setProgress(0);
        this.downloadTask = new DownloadTask(assetsDownload);
        this.downloadTask.execute(new String[0]);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A cancelled AsyncTask skips onPostExecute, so the config is not saved and no screen is
        // opened.
        this.downloadTask.cancel(true);
    }

    @Override
    public void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
        // Only ever sets the flag to true; a false resource leaves the earlier value.
        if(getResources().getBoolean(R.bool.EsPasaporte)) {
            AppSession.isPassport = true;
        }
        // 9999 stays when AppSession.appConfig is missing and the call throws; the check below
        // then drops the cache anyway.
        int cachedConfigVersion = 9999;
        try {
            cachedConfigVersion = AppSession.appConfig.getConfigVersion();
        } catch (Exception e) {
            Log.e("ERROR", "Error en DescargaAssets"+e.getMessage());
        }
        // Requires arguments holding a parcelable "conf".
        remoteConfig = getArguments().getParcelable("conf");
        if(AppSession.appConfig==null || !(cachedConfigVersion == remoteConfig.getConfigVersion())){
            cachedConfig=null;
        }else{
            cachedConfig = AppSession.appConfig;
        }

        // Each add appends because the index equals the current size, so position is the image
        // slot and value its server id.
        assetIds.add(0, 9);
        assetIds.add(1, 10);
        assetIds.add(2, 17);
        assetIds.add(3, 18);
        assetIds.add(4, 7);
        assetIds.add(5, 8);
        assetIds.add(6, 15);
        assetIds.add(7, 16);
        assetIds.add(8, 1);
        assetIds.add(9, 2);
        assetIds.add(10, 0);
        assetIds.add(11, 3);
        assetIds.add(12, 4);
        assetIds.add(13, 5);
        assetIds.add(14, 6);
        assetIds.add(15, 13);
        assetIds.add(16, 14);
        assetIds.add(17, 19);
        assetIds.add(18, 20);
        assetIds.add(19, 11);
        assetIds.add(20, 12);
    }


    /**
     * Downloads run off the main thread in queue order; progress updates and the final step run on
     * the main thread, where the bar and navigation are touched.
     */
    class DownloadTask extends AsyncTask<String, Integer, ArrayList<Integer>>{
        ArrayList<Integer> assets;

        public DownloadTask(ArrayList<Integer> assetIds){
            assets = assetIds;
        }

        @Override
        protected ArrayList<Integer> doInBackground(String... params) {
            int i = 0;
            ArrayList<Integer> failedAssets = new ArrayList<>();
            for (Integer id : assets) {
                // Any id above 1000000, such as the 2000000 marker, fetches this installation's
                // strings JSON instead of an image.
                if(id>1000000) {
                    String urlJson = "https://" + remoteConfig.getHost() + "/Personalizaciones/" + AppSession.installationId + "/Idiomas/strings.json";
                    String jsonStrings = HttpClient.get(urlJson);
                    // A null or empty reply is skipped without being recorded as a failure.
                    if (jsonStrings != null && !jsonStrings.equals("")) {
                        AppUtils.saveText(jsonStrings, 0, getContext());
                    }
                    publishProgress(i);
                    i++;
                } else {
                    SecretKeyManager secretKeyManager = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro,getContext());
                    String url = "https://" + remoteConfig.getHost() + getString(R.string.ruta_generica) + "RecuperarImagenesPersonalizacion/GetImagenPersonalizada?idInstalacion=" + AppSession.installationId + "&imagen=" + id + "&secretKey=" + secretKeyManager.getSecretKey();
                    String jsonResult = HttpClient.get(url);
                    boolean encontrado = false;
                    try {
                        // saveImage's return value marks success; an exception leaves it false, so
                        // the id counts as failed.
                        encontrado = AppUtils.saveImage(jsonResult, id, getContext());
                    } catch (Exception e) {
                        Log.e("ERROR", "Error en DownloadAsset"+e);
                    }
                    // A failed image (id below 21) is recorded as its list index, assetIds.indexOf(id),
                    // e.g. id 7 gives index 4; a failed icon or photo (90 and above) as its id.
                    if (!encontrado) {
                        failedAssets.add(id < assetIds.size() ? assetIds.indexOf(id) : id);
                    }
                    publishProgress(i);
                    i++;
                }
            }
            return failedAssets;
        }

        @Override
        protected void onPostExecute(ArrayList<Integer> failedAssets) {
            remoteConfig.setInstallationId(AppSession.installationId);
            // Any failure resets those image, icon and photo versions and the strings version to
            // "0", so the next run treats them as outdated and fetches them again.
            if(failedAssets.size() > 0) {
                ArrayList<String> assetVersions = remoteConfig.getImageVersions();
                for (Integer assetFail : failedAssets) {
                    // At or above 100 is a photo slot, 90 to 99 an icon slot, the rest an image
                    // slot, e.g. 103 resets photo 3, 92 icon 2, and 4 image slot 4.
                    if (assetFail >= 100) remoteConfig.getPhotoVersions().set(assetFail - 100, "0");
                    else if (assetFail >= 90) remoteConfig.getIconVersions().set(assetFail - 90, "0");
                    else assetVersions.set(assetFail, "0");
                }
                remoteConfig.setImageVersions(assetVersions);
                remoteConfig.setStringsVersion("0");
            }
            // Saved on every run, failed or not, before opening the screen chosen by
            // createHomeIntent.
            AppSession.saveConfig(remoteConfig);
            AssetDownloadFragment.this.startActivity(createHomeIntent(requireContext()));
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Shifted by one so the bar counts the asset just finished, e.g. value 0 shows 1.
            progressBar.setProgress(values[0]+1);
        }
    }
}
