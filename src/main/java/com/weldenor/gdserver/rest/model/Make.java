package com.weldenor.gdserver.rest.model;

import com.weldenor.gdserver.util.Utils;

/**
 * Camera makes that can be discovered on a device's LAN.
 */
public enum Make {
    COMPRO, EDIMAX, TRENDNET, VIVOTEK;

    /**
     * Ignores case; blank or unknown text gives null.
     */
    public static Make parse(String text) {
        if (Utils.isBlank(text)) {
            return null;
        }
        try {
            return valueOf(text.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
