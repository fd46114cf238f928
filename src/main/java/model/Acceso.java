package model;

/** Un acceso de la persona al centro (Accesos/GetAccesosXPersona). */
public class Acceso {
    public String fecha;
    public String hora;
    public String mensaje;
    public String nivel;
    public String instalacion;
}
