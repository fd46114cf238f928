package data;

/** Centro de la cadena elegido para las peticiones de la persona. */
public class ChainInfo {
    public int installationId;
    public int centerCode;
}
