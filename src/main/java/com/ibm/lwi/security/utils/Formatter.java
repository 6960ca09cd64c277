/*
 * Formats the messages of a ResourceBundle, using MessageFormat to fill their numbered
 * placeholders with the arguments given.
 */
package com.ibm.lwi.security.utils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * This class formats the messages of a ResourceBundle, filling their {0}, {1} ...
 * placeholders with the arguments given.
 */
public class Formatter {
    private ResourceBundle _resourceBundle = null;

    public Formatter(ResourceBundle resourceBundle) {
        _resourceBundle = resourceBundle;
    }

    /**
     * @param key key of the message in the bundle
     * @param args values for the message's placeholders, in order
     * @return the message with its placeholders filled
     */
    public String getString(String key, Object... args) {
        // A key absent from the bundle makes getString throw MissingResourceException; single
        // quotes in the message still act as MessageFormat escapes.
        return MessageFormat.format(_resourceBundle.getString(key), args);
    }
}
