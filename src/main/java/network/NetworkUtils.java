package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Estado de la conexión de red.
public class NetworkUtils {

    // true si hay una red activa conectada.
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
