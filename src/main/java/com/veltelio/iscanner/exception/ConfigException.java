/*
 * Carries the fixed message naming the Configuration screen; tests compare toasts with a fresh
 * instance's message.
 */
package com.veltelio.iscanner.exception;

/**
 * Thrown when config.properties is absent, so no server domain is known; the scan screens toast
 * its message.
 */
public class ConfigException extends Exception {

    public ConfigException() {
        super("Le domaine du serveur n'est pas configuré : renseignez-le dans Configuration.");
    }
}
