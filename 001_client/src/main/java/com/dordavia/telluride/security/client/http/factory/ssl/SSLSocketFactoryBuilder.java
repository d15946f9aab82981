package com.dordavia.telluride.security.client.http.factory.ssl;

import com.dordavia.telluride.security.client.config.ConfigConstants;
import com.dordavia.telluride.security.client.config.ConfigStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.apache.http.conn.scheme.SchemeSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSLSocketFactoryBuilder generates custom SSL socket factory
 * for a given key store
 *
 */
public class SSLSocketFactoryBuilder {

    /**
     * Method is used by the caller to get SSL socket factory
     * made from the key store values
     *
     * @return
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public static SchemeSocketFactory buildHttpsSchemeSocketFactory() throws GeneralSecurityException, IOException {

        // The keystore file supplies both the client key and, via the same store, the trust
        // material; its password is read twice, once to load the store and once to unlock the
        // private keys. The FileInputStream opened here is closed once the store is loaded.
        try (InputStream keyStoreStream = new FileInputStream(ConfigStore.getConfigValue(ConfigConstants.KEYSTORE_LOCN))) {
            SchemeSocketFactory sslSocketFactory =
                new SSLSocketFactory(retrieveKeyStore(ConfigStore.getConfigValue(ConfigConstants.KEYSTORE_TYPE),
                    keyStoreStream,
                    ConfigStore.getConfigValue(ConfigConstants.KEYSTORE_PASSWORD)),
                    ConfigStore.getConfigValue(ConfigConstants.KEYSTORE_PASSWORD));

            return sslSocketFactory;
        }
    }

    /**
     * Method retrieves the handle for the keystore
     *
     * @param storeType
     * @param keystoreInputStream
     * @param storePwd
     * @return
     * @throws GeneralSecurityException
     * @throws IOException
     */
    private static KeyStore retrieveKeyStore(String storeType, InputStream keystoreInputStream, String storePwd) throws GeneralSecurityException, IOException {
        //retrieve key store instance
        KeyStore keyStore = KeyStore.getInstance(storeType);
        //load key store using the inputstream and password for the store
        keyStore.load(keystoreInputStream, storePwd.toCharArray());
        // load throws IOException on a wrong password or corrupt file; a missing password config
        // value makes toCharArray throw NullPointerException.
        return keyStore;
    }
}
