/*
 * Loads the EdgeChangeProtocolConstants resource bundle once, for the locale named by
 * user.language. It looks up messages by key, and the varargs overload fills the found pattern
 * with String.format.
 */
package com.ca.arcserve.edge.app.common;

import java.util.Locale;
import java.util.ResourceBundle;

public class EdgeChangeProtocolMessages
{
    static Locale locale;
    static ResourceBundle resourcestr;
     
    static
    {
        locale = new Locale(System.getProperty("user.language"));
        resourcestr = ResourceBundle.getBundle("com.ca.arcserve.edge.app.common.EdgeChangeProtocolConstants", locale);
    }
     
    public static String getResource(String key)
    {
        // ResourceBundle.getString throws MissingResourceException when the key is absent.
        return resourcestr.getString(key);
    }
    
    public static String getResource(String key, String ... pars){
    	String labelValue = resourcestr.getString(key);
    	return String.format(labelValue, (Object[])pars);
    }
}
