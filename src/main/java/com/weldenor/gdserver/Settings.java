/*
 * Loads a properties file once at construction and serves its values as strings or integers;
 * getString returns null for absent keys.
 */
package com.weldenor.gdserver;

import com.weldenor.gdserver.util.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Settings
{
    private Properties properties = new Properties();

    public Settings() throws IOException
    {
        // The path comes from the com.weldenor.gdserver.settings system property, else
        // settings.properties in the working directory; a missing file throws from the
        // constructor.
        try (FileInputStream input = new FileInputStream(System.getProperty("com.weldenor.gdserver.settings", "settings.properties"))) {
            properties.load(input);
        }
    }

    public String getString(String key)
    {
        return properties.getProperty(key);
    }

    public Integer getInteger(String key)
    {
        String value = getString(key);
        // A non-blank value that is not a decimal integer, such as "abc", makes Integer.valueOf
        // throw NumberFormatException.
        return Utils.isBlank(value) ? null : Integer.valueOf(value);
    }

    public Integer getInteger(String key, Integer defaultValue)
    {
        String value = getString(key);
        return Utils.isBlank(value) ? defaultValue : Integer.valueOf(value);
    }

}
