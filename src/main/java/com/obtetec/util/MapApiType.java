package com.obtetec.util;

/**
 * Map service that answers geocoding, routing and autocomplete: the fleet's own service (tmc),
 * Google or HERE.
 */
public enum MapApiType {
    google,
    here,
    tmc;

    /**
     * Thrown when a response comes from a map service the parser does not know.
     */
    public static class NotFoundException extends Exception {
        public NotFoundException() {
            super("map api type not found");
        }
    }
}
