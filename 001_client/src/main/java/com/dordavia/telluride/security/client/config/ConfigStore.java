/*
 * Loads one Properties set from a classpath file and answers key lookups from it. The store is
 * built the first time getConfigValue runs, through a holder class whose initialization the JVM
 * performs once and thread-safely. If the file is missing or unreadable, the constructor throws
 * IllegalStateException during that initialization. The caller first sees
 * ExceptionInInitializerError, and any later lookup fails with NoClassDefFoundError.
 */
package com.dordavia.telluride.security.client.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigStore.class);

    private static final String CONFIG_LOCATION = "security-client-config.properties";

    private Properties configProperties;

    private ConfigStore() {

        // The leading slash resolves the name from the classpath root rather than from this
        // class's package.
        URL configResourceLocn = getClass().getResource("/" + CONFIG_LOCATION);
        if (configResourceLocn == null) {
            throw new IllegalStateException(
                    "Configuration File security-client-config.properties is required and must be present in the classpath ");
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Loading properties from " + configResourceLocn);
        }

        // initialize the Properties store
        this.configProperties = new Properties();
        try (InputStream configStream = configResourceLocn.openStream()) {
            // A load failure fails the first getConfigValue, as a missing file does.
            configProperties.load(configStream);
        } catch (IOException e) {
            LOGGER.error("Exception loading props", e);
            throw new IllegalStateException("Configuration File security-client-config.properties could not be read", e);
        }

        LOGGER.trace("Loaded Properties {}", configProperties);
    }

    public static String getConfigValue(String configurationKey) {
        // Returns null for a key that the file does not define, and callers must cope with that.
        return ConfigStoreSingletonHolder.configStoreSingleton.configProperties.getProperty(configurationKey);
    }

    private static class ConfigStoreSingletonHolder {

        private static final ConfigStore configStoreSingleton = new ConfigStore();
    }

}
