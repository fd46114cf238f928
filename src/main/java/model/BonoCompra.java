/*
 * Holds one bono that can be bought as public fields, which cargarDesdeJson fills from a JSON
 * object.
 */
package model;

import org.json.JSONObject;

/** Un bono que se puede comprar (lista "ListaBonos" de Bonos/GetBonosParaComprar). */
public class BonoCompra {
    public int id;
    public int idBonoAlternativo;
    public int idTipoDeActividad;
    public String nombre;
    public double importe;

    /**
     * Missing keys give 0, 0.0 or empty text instead of throwing, and Importe is read as a double.
     */
    public void cargarDesdeJson(JSONObject json) {
        id = json.optInt("Id", 0);
        idBonoAlternativo = json.optInt("IdBonoAlternativo", 0);
        idTipoDeActividad = json.optInt("IdTipoDeActividad", 0);
        nombre = json.optString("Nombre", "");
        importe = json.optDouble("Importe", 0.0);
    }
}
