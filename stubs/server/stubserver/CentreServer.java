package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the sports centres' management server that the app talks to (not the real one):
 * the API under ruta_generica (/AppService/...) on url_api, the /api/... services on url_apibase,
 * the centres' texts (/Personalizaciones/{id}/Idiomas/strings.json), the member's invoices and
 * receipts in PDF (/MiCuenta/ImprimirFactura, /MiCuenta/ImprimirRecibo) and, for the payment
 * gateway (a billing service that is not rebuilt), a stand-in that always answers "not paid".
 * HTTPS on 127.0.0.1 with a self-signed certificate that keytool makes at target/stub-server.p12
 * (password "changeit"). Its data is datos.json beside this file; purchases, credit and push
 * tokens change that data in memory while the server runs.
 * Start: start(port) from the tests, or main([port]) (default 8443) from the project root.
 */
public class CentreServer {

    static final String KEYSTORE = "target/stub-server.p12";
    static final String PASSWORD = "changeit";
    static final String DATA_FILE = "stubs/server/stubserver/datos.json";

    private static HttpsServer server;
    private static JSONObject datos;
    private static int ultimaOperacion = 0;
    private static int ultimoBono = 10000;

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        start(port);
        System.out.println("Servidor del centro (stand-in) en https://localhost:" + port);
    }

    // Arranca el servidor una sola vez; las llamadas siguientes no hacen nada.
    public static synchronized void start(int port) {
        // Ya en marcha en este cargador de clases o en otro (otro sandbox de Robolectric del mismo proceso).
        if (server != null || System.getProperty("stubserver.port") != null) return;
        try {
            datos = new JSONObject(leerDatos());
            File ks = new File(KEYSTORE);
            if (!ks.exists()) crearKeystore(ks);
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(ks)) {
                store.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", CentreServer::atender);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "centre-server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
            System.setProperty("stubserver.port", String.valueOf(port));
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo arrancar el servidor del centro", e);
        }
    }

    // datos.json desde el class path (junto a esta clase) o desde la ruta del proyecto.
    private static String leerDatos() throws IOException {
        try (InputStream in = CentreServer.class.getResourceAsStream("datos.json")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8);
    }

    private static void crearKeystore(File ks) throws Exception {
        if (ks.getParentFile() != null) ks.getParentFile().mkdirs();
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", ks.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String salida = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool: " + salida);
    }

    // Una respuesta: estado HTTP, tipo y cuerpo (o la dirección de una redirección).
    static class Respuesta {
        int estado = 200;
        String tipo = "application/json; charset=utf-8";
        String cuerpo = "";
        String location;
    }

    private static void atender(HttpExchange ex) throws IOException {
        Respuesta r;
        try {
            String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String host = ex.getRequestHeaders().getFirst("Host");
            synchronized (CentreServer.class) {
                r = responder(ex.getRequestURI().getPath(), parametros(ex.getRequestURI().getRawQuery()), cuerpo,
                        host != null ? host : "localhost:" + ex.getLocalAddress().getPort(),
                        ex.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (Exception e) {
            r = texto("null");
            r.estado = 500;
        }
        if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
        ex.getResponseHeaders().set("Content-Type", r.tipo);
        byte[] bytes = r.cuerpo.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(r.estado, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static Respuesta responder(String ruta, Map<String, String> p, String cuerpo, String host, String autorizacion) throws Exception {
        if (ruta.startsWith("/AppService/")) {
            if (!claveValida(p)) return texto("KO");
            switch (ruta.substring("/AppService/".length())) {
                case "InstalacionesApp/GetInstalacionesApp": return json(listaInstalaciones(p));
                case "InstalacionesApp/GetComprobarInstalacionApp": return json(new JSONObject().put("Code", comprobar(p.get("idInstalacion"))));
                case "InstalacionesApp/GetConfiguracionInstalacionApp": return configuracion(p);
                case "RecuperarImagenesPersonalizacion/GetImagenPersonalizada": return json(imagen(p));
                case "login/GetPersonaXEmailPassword": return json(login(p));
                case "RecuperarDatosApp/GetRecuperarMenu": return menu(p);
                case "Accesos/GetAccesosXPersona": return accesos(p);
                case "Bonos/GetBonosDisponiblesPersona": return bonosPersona(p);
                case "Bonos/GetBonosParaComprar": return bonosEnVenta(p);
                case "Pagos/PagoBono": return pago(p, host);
                case "Notificaciones/RegistrarToken": return registrarToken(p);
                default: return noEncontrado();
            }
        }
        Matcher m = Pattern.compile("/Personalizaciones/(\\d+)/Idiomas/strings\\.json").matcher(ruta);
        if (m.matches()) {
            JSONObject c = instalacion(Integer.parseInt(m.group(1)));
            Object textos = c == null ? null : deCentro(c, "Textos");
            return textos == null ? noEncontrado() : json(textos);
        }
        if (ruta.equals("/api/installations/bychain")) return json(centrosCadena(entero(p.get("chainid"))));
        if (ruta.equals("/api/login/") || ruta.equals("/api/login")) return loginWeb(cuerpo);
        m = Pattern.compile("/api/person/(\\d+)/pendingpayments").matcher(ruta);
        if (m.matches()) {
            JSONObject persona = persona(Integer.parseInt(m.group(1)));
            if (persona == null) return texto("null");
            return json(cobrar(persona.getJSONArray("PagosPendientes"), p.get("paymentsList"), host));
        }
        if (ruta.equalsIgnoreCase("/MiCuenta/ImprimirFactura")) return documento(autorizacion, "NotasDeCargo", p.get("id"));
        if (ruta.equalsIgnoreCase("/MiCuenta/ImprimirRecibo")) return documento(autorizacion, "PagosPendientes", p.get("id"));
        // Pasarela de pago (servicio de cobro no reconstruido): siempre acaba en "no pagado".
        if (ruta.equals("/pasarela/realizarPago")) {
            Respuesta r = texto("");
            r.estado = 303;
            r.location = "https://" + host + "/portal/Movil/URL_KO.aspx";
            return r;
        }
        if (ruta.equals("/portal/Movil/URL_KO.aspx")) return html("Pago no realizado");
        if (ruta.equals("/portal/Movil/URL_OK.aspx")) return html("Pago realizado");
        return noEncontrado();
    }

    // --- secretKey ---

    // Vale la clave genérica o la del idInstalacion de la petición (SHA-256 de SECRET_KEY + yyyyMMdd UTC [+ id]).
    private static boolean claveValida(Map<String, String> p) throws Exception {
        String clave = p.get("secretKey");
        if (clave == null) return false;
        String base = datos.getString("SECRET_KEY") + LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.BASIC_ISO_DATE);
        if (clave.equals(sha256(base))) return true;
        String id = p.get("idInstalacion");
        return id != null && clave.equals(sha256(base + id.trim()));
    }

    // --- centros ---

    private static JSONArray listaInstalaciones(Map<String, String> p) throws Exception {
        boolean todas = "1".equals(p.get("all"));
        JSONArray lista = datos.getJSONArray("Instalaciones");
        JSONArray res = new JSONArray();
        for (int i = 0; i < lista.length(); i++) {
            JSONObject c = lista.getJSONObject(i);
            if (todas || c.getBoolean("EnApp")) {
                res.put(new JSONObject().put("IDInstalacion", c.getInt("IDInstalacion"))
                        .put("Nombre", c.getString("Nombre")).put("Provincia", c.getString("Provincia")));
            }
        }
        return res;
    }

    // 100 en la app, 110 código desconocido, 202 fuera de la app, 403 servicio desactivado.
    private static int comprobar(String codigo) throws Exception {
        JSONObject c = instalacion(entero(codigo));
        if (c == null) return 110;
        if (!c.getBoolean("EnApp")) return 202;
        if (!c.getBoolean("ServicioActivo")) return 403;
        return 100;
    }

    private static Respuesta configuracion(Map<String, String> p) throws Exception {
        JSONObject c = instalacion(entero(p.get("idInstalacion")));
        if (c == null) return texto("KO");
        int code = comprobar(p.get("idInstalacion"));
        if (code != 100) return json(new JSONObject().put("Code", code));
        // La configuración propia del centro sobre la del centro en que se basa.
        JSONObject cfg = new JSONObject();
        if (c.has("Base")) copiar(instalacion(c.getInt("Base")).getJSONObject("Configuracion"), cfg);
        copiar(c.getJSONObject("Configuracion"), cfg);
        return json(new JSONObject().put("Code", 200).put("Configuracion", cfg));
    }

    private static JSONObject imagen(Map<String, String> p) throws Exception {
        JSONObject c = instalacion(entero(p.get("idInstalacion")));
        JSONObject imagenes = c == null ? null : (JSONObject) deCentro(c, "Imagenes");
        String color = imagenes == null ? "" : imagenes.optString(String.valueOf(entero(p.get("imagen"))), "");
        return new JSONObject().put("Imagen", color.isEmpty() ? "" : png(color));
    }

    // PNG de 48x48 del color de la imagen, en Base64.
    private static String png(String color) throws IOException {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(color.substring(1), 16);
        for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static Respuesta menu(Map<String, String> p) throws Exception {
        JSONObject c = instalacion(entero(p.get("idInstalacion")));
        return c == null ? texto("null") : json(deCentro(c, "Menu"));
    }

    private static JSONArray centrosCadena(int cadena) throws Exception {
        JSONArray lista = datos.getJSONArray("Instalaciones");
        JSONArray res = new JSONArray();
        for (int i = 0; i < lista.length(); i++) {
            JSONObject c = lista.getJSONObject(i);
            if (cadena > 0 && c.getInt("IdCadena") == cadena) {
                res.put(new JSONObject().put("esPasaporte", c.getBoolean("EsPasaporte"))
                        .put("nomInstalacion", c.getString("Nombre")).put("idInstalacion", c.getInt("IDInstalacion"))
                        .put("region", c.optString("Region", c.getString("Provincia"))));
            }
        }
        return res;
    }

    // --- personas ---

    // Con idCadena busca entre las personas de los centros de la cadena; si no, en el centro pedido.
    private static JSONObject login(Map<String, String> p) throws Exception {
        int centro = entero(p.get("idInstalacion"));
        int cadena = entero(p.get("idCadena"));
        String email = p.getOrDefault("email", "").trim();
        String pass = p.getOrDefault("password", "").trim();
        JSONArray personas = datos.getJSONArray("Personas");
        for (int i = 0; i < personas.length(); i++) {
            JSONObject per = personas.getJSONObject(i);
            int suCentro = per.getInt("IdInstalacion");
            boolean enAmbito = cadena > 0 ? cadenaDe(suCentro) == cadena : suCentro == centro;
            if (enAmbito && per.getString("Email").equalsIgnoreCase(email) && per.getString("Password").equals(pass)) {
                JSONObject persona = new JSONObject().put("IdPersona", per.getInt("IdPersona")).put("IdInstalacion", suCentro)
                        .put("Email", per.getString("Email"))
                        .put("LoginPrincipal", per.optString("Nick", "")).put("LoginSecundario", per.optString("Nif", ""))
                        .put("LoginPorDefecto", per.getString("Email"))
                        .put("Centro", new JSONObject().put("Codigo", per.getInt("TipoCliente")));
                return new JSONObject().put("Exito", true).put("Mensaje", "").put("Persona", persona);
            }
        }
        return new JSONObject().put("Exito", false).put("Mensaje", "Usuario o contraseña incorrectos");
    }

    // POST /api/login/ {idInstallation, NifNickEmail, password}: token de las páginas web de la persona.
    private static Respuesta loginWeb(String cuerpo) throws Exception {
        JSONObject pet = new JSONObject(cuerpo.isEmpty() ? "{}" : cuerpo);
        String login = pet.optString("NifNickEmail", "").trim();
        int centro = entero(pet.optString("idInstallation", ""));
        JSONArray personas = datos.getJSONArray("Personas");
        for (int i = 0; i < personas.length(); i++) {
            JSONObject per = personas.getJSONObject(i);
            int suCentro = per.getInt("IdInstalacion");
            boolean esElla = !login.isEmpty() && (login.equalsIgnoreCase(per.getString("Email"))
                    || login.equalsIgnoreCase(per.optString("Nif")) || login.equalsIgnoreCase(per.optString("Nick")));
            boolean enCentro = suCentro == centro || (cadenaDe(suCentro) > 0 && cadenaDe(suCentro) == cadenaDe(centro));
            if (esElla && enCentro && per.getString("Password").equals(pet.optString("password"))) {
                String sujeto = per.getInt("IdPersona") + "." + LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.BASIC_ISO_DATE);
                return json("\"" + sujeto + "." + sha256(datos.getString("SECRET_KEY") + sujeto) + "\"");
            }
        }
        Respuesta r = texto("KO");
        r.estado = 401;
        return r;
    }

    // La persona del token de loginWeb ("Bearer idPersona.yyyyMMdd.firma") si la firma vale; si no, null.
    private static JSONObject personaDelToken(String autorizacion) throws Exception {
        String token = autorizacion == null ? "" : autorizacion.replaceFirst("^Bearer ", "");
        int i = token.lastIndexOf('.');
        if (i < 0 || !token.substring(i + 1).equals(sha256(datos.getString("SECRET_KEY") + token.substring(0, i)))) return null;
        return persona(entero(token.substring(0, token.indexOf('.'))));
    }

    private static Respuesta registrarToken(Map<String, String> p) throws Exception {
        JSONObject per = persona(entero(p.get("idPersona")));
        String token = p.getOrDefault("token", "");
        if (per == null || token.isEmpty()) return texto("KO");
        if (!per.has("TokensPush")) per.put("TokensPush", new JSONArray());
        JSONArray tokens = per.getJSONArray("TokensPush");
        boolean esta = false;
        for (int i = 0; i < tokens.length(); i++) esta |= tokens.getString(i).equals(token);
        if (!esta) tokens.put(token);
        return texto("OK");
    }

    // El mes pedido (yyyyMM) o, sin fecha, el último con accesos; "Accesos" null si no hay ninguno.
    private static Respuesta accesos(Map<String, String> p) throws Exception {
        JSONObject per = persona(entero(p.get("idPersona")));
        if (per == null) return texto("null");
        JSONArray todos = per.getJSONArray("Accesos");
        String mes = p.get("fecha");
        if (mes == null || mes.isEmpty()) {
            mes = "";
            for (int i = 0; i < todos.length(); i++) {
                String m = mesDe(todos.getJSONObject(i));
                if (m.compareTo(mes) > 0) mes = m;
            }
            if (mes.isEmpty()) mes = LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyyMM"));
        }
        JSONArray lista = new JSONArray();
        for (int i = 0; i < todos.length(); i++) {
            if (mesDe(todos.getJSONObject(i)).equals(mes)) lista.put(todos.getJSONObject(i));
        }
        return json(new JSONObject().put("Fecha", mes).put("Accesos", lista.length() > 0 ? lista : JSONObject.NULL));
    }

    private static String mesDe(JSONObject acceso) throws Exception {
        String f = acceso.getString("Fecha"); // dd/MM/yyyy
        return f.substring(6, 10) + f.substring(3, 5);
    }

    private static Respuesta bonosPersona(Map<String, String> p) throws Exception {
        JSONObject per = persona(entero(p.get("idPersona")));
        return per == null ? texto("null") : json(per.getJSONArray("Bonos"));
    }

    // Los bonos en venta del centro para el tipo de cliente, con las formas de pago y el crédito de la persona.
    private static Respuesta bonosEnVenta(Map<String, String> p) throws Exception {
        JSONObject per = persona(entero(p.get("idPersona")));
        JSONObject c = instalacion(entero(p.get("idInstalacion")));
        if (per == null || c == null) return texto("null");
        JSONObject venta = (JSONObject) deCentro(c, "Venta");
        int tipoCliente = p.containsKey("idTipoCliente") ? entero(p.get("idTipoCliente")) : per.getInt("TipoCliente");
        JSONObject res = new JSONObject();
        for (String flag : new String[]{"PermitirComprar", "PermitirPagarTPV", "PermitirPagarPaypal", "PermitirPagarCredito", "PermitirPagosPendientes"}) {
            res.put(flag, venta != null && venta.getBoolean(flag));
        }
        res.put("Credito", per.getDouble("Credito"));
        JSONArray lista = new JSONArray();
        JSONArray bonos = venta == null ? new JSONArray() : venta.getJSONArray("Bonos");
        for (int i = 0; i < bonos.length(); i++) {
            JSONObject b = bonos.getJSONObject(i);
            JSONArray tipos = b.getJSONArray("TiposCliente");
            boolean suyo = false;
            for (int t = 0; t < tipos.length(); t++) suyo |= tipos.getInt(t) == tipoCliente;
            if (suyo) {
                lista.put(new JSONObject().put("Id", b.getInt("Id")).put("IdBonoAlternativo", b.getInt("IdBonoAlternativo"))
                        .put("IdTipoDeActividad", b.getInt("IdTipoDeActividad")).put("Nombre", b.getString("Nombre"))
                        .put("Importe", b.getDouble("Importe")));
            }
        }
        res.put("Mensaje", lista.length() == 0 && venta != null ? venta.getString("Mensaje") : "");
        res.put("ListaBonos", lista);
        return json(res);
    }

    // --- pagos ---

    // tipoDePago 0: operación de pasarela (pagada si el bono es gratis); 2: con crédito; notasDeCargo: cobro de notas.
    private static Respuesta pago(Map<String, String> p, String host) throws Exception {
        JSONObject per = persona(entero(p.get("idPersona")));
        if (per == null) return texto("null");
        if (p.containsKey("notasDeCargo")) return json(cobrar(per.getJSONArray("NotasDeCargo"), p.get("notasDeCargo"), host));
        int tipo = entero(p.get("tipoDePago"));
        JSONObject c = instalacion(entero(p.get("idInstalacion")));
        JSONObject venta = c == null ? null : (JSONObject) deCentro(c, "Venta");
        JSONObject bono = null;
        int idBono = entero(p.get("idBono"));
        JSONArray bonos = venta == null ? new JSONArray() : venta.getJSONArray("Bonos");
        for (int i = 0; i < bonos.length(); i++) {
            JSONObject b = bonos.getJSONObject(i);
            int alternativo = b.getInt("IdBonoAlternativo");
            if (b.getInt("Id") == idBono || (alternativo != 0 && alternativo == idBono)) bono = b;
        }
        if (tipo == 0) {
            if (bono == null) return json(operacion(host, -1, 0, "Bono no disponible"));
            double precio = bono.getDouble("Importe");
            if (precio == 0) {
                anadirBono(per, bono);
                return json(operacion(host, 1, 0, bono.getString("Nombre")));
            }
            return json(operacion(host, 0, precio, bono.getString("Nombre")));
        }
        JSONObject res = new JSONObject().put("compraBonoRealizada", false);
        if (bono == null) return json(res.put("mensaje", "Ese bono no está a la venta en este centro"));
        if (tipo != 2 || !venta.getBoolean("PermitirPagarCredito")) {
            return json(res.put("mensaje", "Esta forma de pago no está disponible en la app"));
        }
        double credito = per.getDouble("Credito");
        double precio = bono.getDouble("Importe");
        if (credito < precio) {
            return json(res.put("mensaje", "Crédito insuficiente: tienes " + euros(credito) + " y el bono cuesta " + euros(precio)));
        }
        per.put("Credito", credito - precio);
        anadirBono(per, bono);
        return json(res.put("compraBonoRealizada", true)
                .put("mensaje", "Has comprado " + bono.getString("Nombre") + ". Crédito restante: " + euros(credito - precio)));
    }

    // Notas de cargo o pagos pendientes de la lista de ids: operación de pasarela por la suma; -1 si ninguno es de la persona.
    private static JSONObject cobrar(JSONArray deudas, String ids, String host) throws Exception {
        double total = 0;
        int encontrados = 0;
        for (String id : (ids == null ? "" : ids).split("[,;\\s]+")) {
            for (int i = 0; i < deudas.length(); i++) {
                JSONObject d = deudas.getJSONObject(i);
                if (String.valueOf(d.getInt("Id")).equals(id)) {
                    total += d.getDouble("Importe");
                    encontrados++;
                }
            }
        }
        if (encontrados == 0) return operacion(host, -1, 0, "Sin importes pendientes");
        return operacion(host, 0, total, encontrados + " recibo(s)");
    }

    // Factura (nota de cargo) o recibo (pago pendiente) de la persona del token, en PDF.
    private static Respuesta documento(String autorizacion, String lista, String id) throws Exception {
        JSONObject per = personaDelToken(autorizacion);
        if (per == null) {
            Respuesta r = texto("KO");
            r.estado = 401;
            return r;
        }
        JSONArray documentos = per.getJSONArray(lista);
        for (int i = 0; i < documentos.length(); i++) {
            JSONObject d = documentos.getJSONObject(i);
            if (d.getInt("Id") == entero(id)) {
                return pdf(per.getString("Nombre") + " " + per.getString("Apellidos"), d.getString("Concepto"), euros(d.getDouble("Importe")));
            }
        }
        return noEncontrado();
    }

    private static void anadirBono(JSONObject per, JSONObject bono) throws Exception {
        LocalDate hoy = LocalDate.now(ZoneOffset.UTC);
        DateTimeFormatter f = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        per.getJSONArray("Bonos").put(new JSONObject().put("IdBono", ++ultimoBono).put("Nombre", bono.getString("Nombre"))
                .put("SesionesTotales", bono.getInt("Sesiones")).put("SesionesRestantes", bono.getInt("Sesiones"))
                .put("FechaCompra", hoy.format(f)).put("FechaCaducidad", hoy.plusDays(bono.getInt("DiasValidez")).format(f))
                .put("Activo", true));
    }

    /**
     * La operación de pago que leen TPVOperation (Resultado, Url, DatosPost) y OperacionPruebaTPV
     * (Ds_Signature, Ds_MerchantParameters, Ds_SignatureVersion). Resultado 0: ir a la pasarela;
     * 1: ya pagado; -1: rechazado.
     */
    private static JSONObject operacion(String host, int resultado, double importe, String concepto) throws Exception {
        String urlOk = "https://" + host + "/portal/Movil/URL_OK.aspx";
        String urlKo = "https://" + host + "/portal/Movil/URL_KO.aspx";
        JSONObject comercio = new JSONObject().put("DS_MERCHANT_AMOUNT", String.valueOf(Math.round(importe * 100)))
                .put("DS_MERCHANT_ORDER", String.format("%012d", ++ultimaOperacion))
                .put("DS_MERCHANT_PRODUCTDESCRIPTION", concepto)
                .put("DS_MERCHANT_URLOK", urlOk).put("DS_MERCHANT_URLKO", urlKo);
        String parametros = Base64.getEncoder().encodeToString(comercio.toString().getBytes(StandardCharsets.UTF_8));
        String firma = hmac(parametros);
        String url = resultado == 0 ? "https://" + host + "/pasarela/realizarPago" : resultado == 1 ? urlOk : urlKo;
        return new JSONObject().put("Resultado", resultado).put("Url", url)
                .put("DatosPost", "Ds_SignatureVersion=HMAC_SHA256_V1&Ds_MerchantParameters=" + URLEncoder.encode(parametros, "UTF-8")
                        + "&Ds_Signature=" + URLEncoder.encode(firma, "UTF-8"))
                .put("Ds_Signature", firma).put("Ds_SignatureVersion", "HMAC_SHA256_V1").put("Ds_MerchantParameters", parametros);
    }

    // --- datos ---

    // El elemento de la lista de datos cuyo campo clave vale id, o null.
    private static JSONObject buscar(String lista, String clave, int id) throws Exception {
        JSONArray elementos = datos.getJSONArray(lista);
        for (int i = 0; i < elementos.length(); i++) {
            if (elementos.getJSONObject(i).getInt(clave) == id) return elementos.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject instalacion(int id) throws Exception {
        return buscar("Instalaciones", "IDInstalacion", id);
    }

    // Un dato del centro, o del centro en que se basa ("Base") cuando no lo tiene.
    private static Object deCentro(JSONObject c, String clave) throws Exception {
        if (c.has(clave)) return c.get(clave);
        return c.has("Base") ? deCentro(instalacion(c.getInt("Base")), clave) : null;
    }

    private static int cadenaDe(int centro) throws Exception {
        JSONObject c = instalacion(centro);
        return c == null ? 0 : c.getInt("IdCadena");
    }

    private static JSONObject persona(int id) throws Exception {
        return buscar("Personas", "IdPersona", id);
    }

    private static void copiar(JSONObject de, JSONObject a) throws Exception {
        JSONArray claves = de.names();
        for (int i = 0; claves != null && i < claves.length(); i++) a.put(claves.getString(i), de.get(claves.getString(i)));
    }

    // --- utilidades ---

    private static Map<String, String> parametros(String query) throws Exception {
        Map<String, String> p = new HashMap<>();
        if (query == null) return p;
        for (String par : query.split("&")) {
            int i = par.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(par.substring(0, i), "UTF-8"), URLDecoder.decode(par.substring(i + 1), "UTF-8"));
        }
        return p;
    }

    private static int entero(String s) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String euros(double v) {
        return String.format(new Locale("es", "ES"), "%.2f €", v);
    }

    private static String sha256(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static String hmac(String s) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(datos.getString("SECRET_KEY").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static Respuesta json(Object valor) {
        Respuesta r = new Respuesta();
        r.cuerpo = valor.toString();
        return r;
    }

    private static Respuesta texto(String s) {
        Respuesta r = new Respuesta();
        r.tipo = "text/plain; charset=utf-8";
        r.cuerpo = s;
        return r;
    }

    private static Respuesta html(String titulo) {
        Respuesta r = new Respuesta();
        r.tipo = "text/html; charset=utf-8";
        r.cuerpo = "<html><body><h1>" + titulo + "</h1></body></html>";
        return r;
    }

    // PDF de una página con una línea por texto, en ASCII (Helvetica en WinAnsi; lo demás con escapes octales).
    private static Respuesta pdf(String... lineas) {
        StringBuilder texto = new StringBuilder("BT /F1 14 Tf 72 770 Td");
        for (String l : lineas) {
            texto.append(" (");
            for (char c : l.toCharArray()) {
                if (c == '(' || c == ')' || c == '\\') texto.append('\\').append(c);
                else if (c == '€') texto.append("\\200");
                else if (c > 126) texto.append(String.format("\\%03o", (int) c));
                else texto.append(c);
            }
            texto.append(") Tj 0 -20 Td");
        }
        texto.append(" ET");
        String[] objetos = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica/Encoding/WinAnsiEncoding>>",
                "<</Length " + texto.length() + ">>\nstream\n" + texto + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objetos.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objetos.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objetos[i]).append("\nendobj\n");
        }
        int inicioXref = pdf.length();
        pdf.append(xref).append("trailer\n<</Size ").append(objetos.length + 1).append("/Root 1 0 R>>\nstartxref\n")
                .append(inicioXref).append("\n%%EOF\n");
        Respuesta r = new Respuesta();
        r.tipo = "application/pdf";
        r.cuerpo = pdf.toString();
        return r;
    }

    private static Respuesta noEncontrado() {
        Respuesta r = texto("");
        r.estado = 404;
        return r;
    }
}
