/*
 * Static checks for user input: empty or null text, a code of 12 or 14 characters, digits-only
 * text, and a start date not after the end date (equal dates pass).
 */
package com.zensario.nisetmobile.utils;

import android.text.TextUtils;

import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

public class InputValidator {

    public static boolean isEmpty(String data) {
        return TextUtils.isEmpty(data);
    }

    public static boolean isValidCode(String data) {
        return data.length() == 14 || data.length() == 12;
    }

    public static boolean isNumber(String data) {
        return StringUtils.isNumeric(data);
    }

    public static boolean validateDate(Calendar start, Calendar end) {
        return start.compareTo(end) <= 0;
    }
}
