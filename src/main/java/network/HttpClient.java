package network;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.session.AppUtils;

/**
 * Peticiones HTTP(S) al servidor del centro. Devuelven el cuerpo de la respuesta (UTF-8),
 * o null cuando no hay conexión o no hay respuesta.
 */
public class HttpClient {

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    // GET: cuerpo de la respuesta o null.
    public static String get(String url) {
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            conn.setRequestMethod("GET");
            return readBody(conn);
        } catch (IOException e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // POST con cuerpo JSON: cuerpo de la respuesta o null.
    public static String post(String url, JSONObject body) {
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(data);
            }
            return readBody(conn);
        } catch (IOException e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // Abre la conexión (HttpsURLConnection para https://) con los tiempos de espera.
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        return conn;
    }

    // Lee el cuerpo como UTF-8; una respuesta de error (4xx/5xx) lanza IOException.
    private static String readBody(HttpURLConnection conn) throws IOException {
        try (InputStream in = conn.getInputStream()) {
            return AppUtils.readAll(in);
        }
    }
}
