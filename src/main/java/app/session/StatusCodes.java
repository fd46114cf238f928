package app.session;

// Indica si la instalación es una de las 5212, 5242, 9212 o 9242.
public class StatusCodes {
    public static boolean isSpecialCode(int installationId) {
        switch (installationId) {
            case 9212:
            case 9242:
            case 5212:
            case 5242:
                return true;
            default:
                return false;
        }
    }
}
