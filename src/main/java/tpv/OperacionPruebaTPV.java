package tpv;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operacion firmada para el formulario de la pasarela (Redsys), leida de la respuesta del
 * servicio de pagos: "Ds_Signature", "Ds_MerchantParameters" (Base64 de un JSON con
 * DS_MERCHANT_URLOK) y "Ds_SignatureVersion".
 */
public class OperacionPruebaTPV implements Parcelable {
    private String signature;
    public String merchantParameters;
    private String signatureVersion;

    // Un texto que no es JSON deja los tres valores vacios.
    public OperacionPruebaTPV(String text) {
        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            json = new JSONObject();
        }
        signature = json.optString("Ds_Signature", "");
        merchantParameters = json.optString("Ds_MerchantParameters", "");
        signatureVersion = json.optString("Ds_SignatureVersion", "");
    }

    public String getSignature() { return signature; }
    public String getMerchantParameters() { return merchantParameters; }
    public String getSignatureVersion() { return signatureVersion; }

    protected OperacionPruebaTPV(Parcel in) {
        signature = in.readString();
        merchantParameters = in.readString();
        signatureVersion = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(signature);
        dest.writeString(merchantParameters);
        dest.writeString(signatureVersion);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OperacionPruebaTPV> CREATOR = new Creator<OperacionPruebaTPV>() {
        @Override
        public OperacionPruebaTPV createFromParcel(Parcel in) {
            return new OperacionPruebaTPV(in);
        }

        @Override
        public OperacionPruebaTPV[] newArray(int size) {
            return new OperacionPruebaTPV[size];
        }
    };
}
