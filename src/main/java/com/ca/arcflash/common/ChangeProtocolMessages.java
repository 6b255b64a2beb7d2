/*
 * Loads the ChangeProtocolConstants bundle once for the JVM's user.language and returns its
 * strings by key; an absent key throws MissingResourceException.
 */
package com.ca.arcflash.common;

import java.util.Locale;
import java.util.ResourceBundle;

public class ChangeProtocolMessages
{
    static ResourceBundle resourcestr = ResourceBundle.getBundle("com.ca.arcflash.common.ChangeProtocolConstants",
            new Locale(System.getProperty("user.language")));

    public static String getResource(String key)
    {
        return resourcestr.getString(key);
    }
}
