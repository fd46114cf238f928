/*
 * Holds one of the person's bonos as public fields, which cargarDesdeJson fills from a JSON
 * object.
 */
package model;

import org.json.JSONObject;

/** Un bono de la persona (Bonos/GetBonosDisponiblesPersona). */
public class Bono {
    public int id;
    public String nombre;
    public boolean activo;
    public int sesionesTotales;
    public int sesionesRestantes;
    public String fechaCaducidad;

    /**
     * Each missing key falls back to 0, false or empty text rather than throwing, so a partial
     * object still loads.
     */
    public void cargarDesdeJson(JSONObject json) {
        id = json.optInt("IdBono", 0);
        nombre = json.optString("Nombre", "");
        activo = json.optBoolean("Activo", false);
        sesionesTotales = json.optInt("SesionesTotales", 0);
        sesionesRestantes = json.optInt("SesionesRestantes", 0);
        fechaCaducidad = json.optString("FechaCaducidad", "");
    }
}
