package model;

import org.json.JSONObject;

import account.Member;

/**
 * Respuesta de login/GetPersonaXEmailPassword: {"Exito":..,"Mensaje":..,"Persona":{..}}.
 * Un texto que no es JSON se toma como login fallido.
 */
public class LoginResponse {
    public boolean success;
    public String message = "";
    public Member member;

    public LoginResponse(String text) {
        try {
            JSONObject json = new JSONObject(text);
            success = json.optBoolean("Exito", false);
            message = json.optString("Mensaje", "");
            JSONObject persona = json.optJSONObject("Persona");
            if (persona != null) member = new Member(persona);
        } catch (Exception e) {
            success = false;
        }
    }
}
