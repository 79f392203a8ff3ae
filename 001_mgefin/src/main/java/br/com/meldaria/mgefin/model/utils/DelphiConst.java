package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/*
 * Utilitário específico para decodificar Constantes do Delphi para o formato aceito pelo Flex
 */
public class DelphiConst {

    // Standard Colors
    public static final String clBlack		= "0x000000";
    public static final String clMaroon		= "0x800000";
    public static final String clGreen		= "0x008000";
    public static final String clOlive		= "0x808000";
    public static final String clNavy		= "0x000080";
    public static final String clPurple		= "0x800080";
    public static final String clTeal		= "0x008080";
    public static final String clGray		= "0x808080";
    public static final String clSilver		= "0xC0C0C0";
    public static final String clRed		= "0xFF0000";
    public static final String clLime		= "0x00FF00";
    public static final String clYellow		= "0xFFFF00";
    public static final String clBlue		= "0x0000FF";
    public static final String clFuchsia	= "0xFF00FF";
    public static final String clAqua		= "0x00FFFF";
    public static final String clLtGray		= "0xC0C0C0";
    public static final String clDkGray		= "0x808080";
    public static final String clWhite		= "0xFFFFFF";
    public static final String clNone		= "0xFFFFFFF";
    public static final String clWindow		= "0xFFFFFF";

    // Constantes booleanas
    public static final String S = "true";
    public static final String N = "false";

    //--------------------------------------------- MAPA DE CONSTANTES (DINÂMICO)

    private static Map constants = new HashMap();

    // Carrega as Constantes a partir dos Atributos Estáticos da Classe
    static {
        // Every declared field becomes an entry keyed by its name, so adding a constant is enough
        // for decode to accept it. For example, "clRed" gives "0xFF0000" and "S" gives "true".
        Field[] field = DelphiConst.class.getDeclaredFields();
        for (int i = 0; i < field.length; i++) {
            try {
                constants.put(field[i].getName(), field[i].get(null));
            } catch (IllegalArgumentException e) {
            	e.printStackTrace();
            } catch (IllegalAccessException e) {
            	e.printStackTrace();
			}
        }
    }

    //--------------------------------------------- MÉTODOS PÚBLICOS

    //Decodifica uma Constante 'Delphi' para o Formato do Flex
    public static String decode(String delphiValue) {
        // A null argument misses the map and then fails on length. Any other value that is not
        // '$' and eight hex digits is undefined.
        String value = (String) constants.get(delphiValue);
        if (value != null) {
            return value;
        } else if ((delphiValue.length() == 9) && (delphiValue.charAt(0)=='$') && (isOnlyHexDigits(delphiValue.substring(1)))) {
            // Reads the hex as $??BBGGRR and reorders it to 0xRRGGBB, dropping the two characters
            // after '$'. For example, "$00FF8040" becomes "0x4080FF".
            StringBuffer buff = new StringBuffer();
            buff.append("0x");
            buff.append(delphiValue.substring(7,9));
            buff.append(delphiValue.substring(5,7));
            buff.append(delphiValue.substring(3,5));
            return buff.toString();
        }

        throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00284", new IllegalArgumentException("Constante Indefinida: " + delphiValue));
    }

    //Codifica uma Constante do Formato 'Flex' para o Formato Delphi
    public static String encode(String flexValue) {
        // Inverse of the S and N constants.
        if ("true".equals(flexValue)) {
            return "S";
        } else if ("false".equals(flexValue)) {
            return "N";
        } else if (isOnlyDigits(flexValue)) {
            // Parsed as a decimal integer and left-padded to eight hex digits. For example,
            // "16744448" gives "00ff8000", emitted as "$000080ff" with lower-case digits.
            String hex = StringUtils.padl(Integer.toHexString(Integer.parseInt(flexValue)), 8, '0');
            StringBuffer buff = new StringBuffer();
            buff.append("$");
            buff.append(hex.substring(0,2));
            buff.append(hex.substring(6,8));
            buff.append(hex.substring(4,6));
            buff.append(hex.substring(2,4));
            return buff.toString();
        }
        throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00285", new IllegalArgumentException("Constante Indefinida: " + flexValue));
    }

    //--------------------------------------------- MÉTODOS PRIVADOS

    private static boolean isOnlyDigits(String text) {
        for (int i=0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            };
        };
        return text.length() > 0;
    }

    private static boolean isOnlyHexDigits(String text) {
        for (int i=0; i < text.length(); i++) {
            if ("0123456789ABCDEFabcdef".indexOf(text.charAt(i)) < 0) {
                return false;
            };
        };
        return text.length() > 0;
    }

}
