// Stands in for XSocket's StringValidationUtils: the regex check HomeActivity uses on the port.
package com.blanke.xsocket.utils;

public class StringValidationUtils {
    public static boolean validateRegex(String s, String regex) {
        return s != null && s.matches(regex);
    }
}
