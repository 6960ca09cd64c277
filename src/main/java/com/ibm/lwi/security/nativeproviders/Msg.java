package com.ibm.lwi.security.nativeproviders;

import com.ibm.lwi.security.utils.Formatter;

import java.util.ResourceBundle;

/**
 * This class provides a method to access the ResourceBundle containing all
 * of the messages for the security runtime.
 */
public class Msg{
    public static Formatter formatter = null;
    
    static {        
        // Loaded once at class initialization. A missing bundle fails initialization, so every
        // message lookup in this package fails.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("com.ibm.lwi.security.nativeproviders.nls.ExternalMessages");       
        formatter = new Formatter(resourceBundle);


    }
}
