/*
 * Checks an address against Android's e-mail pattern; null is invalid.
 */
package com.selteria.raceqs.app.utils;

import android.util.Patterns;

public class EmailUtil {

    public static boolean isValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
