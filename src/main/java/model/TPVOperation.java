/*
 * Keeps the payment service's answer as three values with getters only. It is Parcelable, so it
 * can travel as an Intent extra and be rebuilt on the other side.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Respuesta del servicio de pagos: {"Resultado":n,"Url":..,"DatosPost":..}.
 * Resultado 0: enviar DatosPost a Url en el WebView; 1: pago realizado; -1: pago erroneo.
 */
public class TPVOperation implements Parcelable {
    private int result;
    private String url;
    private String postData;

    // Un texto que no es JSON da Resultado -1 (pago erroneo).
    public TPVOperation(String text) {
        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            json = new JSONObject();
        }
        // Both a non-JSON text and a JSON object without Resultado end at -1, while a missing Url
        // or DatosPost becomes empty text.
        result = json.optInt("Resultado", -1);
        url = json.optString("Url", "");
        postData = json.optString("DatosPost", "");
    }

    public int getResult() { return result; }
    public String getUrl() { return url; }
    public String getPostData() { return postData; }

    /**
     * Reads in the order writeToParcel writes: int, then url, then post data. Changing either
     * order alone would scramble the fields.
     */
    protected TPVOperation(Parcel in) {
        result = in.readInt();
        url = in.readString();
        postData = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(result);
        dest.writeString(url);
        dest.writeString(postData);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild the object from a Parcel through the protected constructor.
     */
    public static final Creator<TPVOperation> CREATOR = new Creator<TPVOperation>() {
        @Override
        public TPVOperation createFromParcel(Parcel in) {
            return new TPVOperation(in);
        }

        @Override
        public TPVOperation[] newArray(int size) {
            return new TPVOperation[size];
        }
    };
}
