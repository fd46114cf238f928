/*
 * Maps numeric resource ids to file or key names and back, using three ranges: images from 0,
 * partners from 90 and menu keys from 100. fileName and iconId share the same offsets, so
 * reordering or growing an array shifts every id after the change and can push one range into the
 * next.
 */
package app.session;

// Nombres de recursos: imagenes, json, partners y claves del menu.
public class ResourceNames {
    /**
     * An entry's position in this array is its id, so entries must keep their order.
     */
    static String[] imageNames = {
        "Logo.png",
        "InicialBackground.png",
        "InicialSrc.png",
        "MenuCenterBackground.png",
        "MenuCenterSrc.png",
        "MiCuentaBackground.png",
        "MiCuentaSrc.png",
        "ClasesColectivasBackground.png",
        "ClasesColectivasSrc.png",
        "AccesosBackground.png",
        "AccesosSrc.png",
        "ReservasBackground.png",
        "ReservasSrc.png",
        "PagosBackground.png",
        "PagosSrc.png",
        "CreditoBackground.png",
        "CreditoSrc.png",
        "BonosBackground.png",
        "BonosSrc.png",
        "PartidosBackground.png",
        "PartidosSrc.png"
    };

    /**
     * Neither fileName nor iconId reads this array.
     */
    static String[] jsonNames = {
        "MenuCenter.json"
    };

    // Nombres de partners.
    static String[] partnerNames = {
            "Partner90",
            "Partner91",
            "Partner92",
            "Partner93",
            "Partner94",
            "Partner95",
            "Partner96",
            "Partner97",
            "Partner98",
            "Partner99"
    };

    // Claves de los elementos del menu y extras.
    static String[] menuKeys = {
        "Menu0_Entrar",
        "Menu0_ActividadesColectivas",
        "Menu0_Cadena",
        "Menu1_Accesos",
        "Menu1_Bonos",
        "Menu1_ClasesColectivas",
        "Menu1_Credito",
        "Menu1_MiCuenta",
        "Menu1_Noticias",
        "Menu1_Pagos",
        "Menu1_Partidos",
        "Menu1_Reservas",
        "Menu1_Servicios",
        "Extra_FlechaIzqda",
        "Extra_FlechaDrcha",
        "Extra_CheckboxEmpty",
        "Extra_CheckboxChecked",
        "Extra_Filtro",
        "Extra_DecoradorReservas",
        "Extra_MarcadorAACC",
        "Menu1_Rutinas",
        "Menu1_PerfilPartidos",
        "Menu1_QR",
        "Menu0_Entrar_iOS",
        "Menu0_ActividadesColectivas_iOS",
        "Menu0_Cadena_iOS",
        "Menu1_Articulos",
        "Menu1_Documentos",
        "Menu1_Aforo",
        "Extra_MarcadorListaEsperaAACC",
        "Menu1_MisNotificaciones"
    };

    // Nombre del fichero de un recurso: 0-20 imágenes, 90-99 partners, 100-130 menú; null para otro id.
    static String fileName(int id) {
        // Ranges are checked in order, and with 21 images and 10 partners they do not overlap. For
        // example, 95 gives "Partner95" and 103 gives "Menu1_Accesos".
        if (id >= 0 && id < imageNames.length) return imageNames[id];
        if (id >= 90 && id - 90 < partnerNames.length) return partnerNames[id - 90];
        if (id >= 100 && id - 100 < menuKeys.length) return menuKeys[id - 100];
        return null;
    }

    // Id de AppUtils.loadIconDrawable para el nombre de imagen de una opcion del menu (90-99 partners, 100-130 menu), o -1.
    public static int iconId(String name) {
        // Matches exactly and case-sensitively, and image names are never searched, so "Logo.png"
        // returns -1. For "Menu1_Bonos" the partner loop finds nothing and the second loop returns
        // 104.
        for (int i = 0; i < partnerNames.length; i++) if (partnerNames[i].equals(name)) return 90 + i;
        for (int i = 0; i < menuKeys.length; i++) if (menuKeys[i].equals(name)) return 100 + i;
        return -1;
    }
}
