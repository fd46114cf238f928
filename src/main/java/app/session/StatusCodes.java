package app.session;

// Indica si el codigo es uno de los estados especiales 5212, 5242, 9212 o 9242.
public class StatusCodes {
    public static boolean isSpecialCode(int status) {
        switch (status) {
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
