package app.util;

// Utilidades de arrays.
public class ArrayUtils {

    // true si el array contiene el valor.
    public static boolean contains(int[] array, int value) {
        for (int v : array) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }
}
