package flex.eSign.helpers;

public class StringHelper {

    /**
     * Elimina los retornos de carro y saltos de linea de la cadena proporcionada
     * @param cadena
     * @return
     */
    public static String eliminarRetornos(String cadena) {
        String result = "";
        if (cadena != null) {
            int i = cadena.length();
            char salto = 10;
            char retorno = 13;

            for (int j = 0; j < i; j++) {
                if (cadena.charAt(j) == salto || cadena.charAt(j) == retorno) {
                    result += "";
                } else {
                    result += cadena.charAt(j);
                }
            }
        }
        return result;
    }
}
