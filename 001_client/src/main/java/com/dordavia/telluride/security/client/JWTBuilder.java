/*
 * Builds a signed three-part token on each buildJWT call and returns it as header, claims and
 * signature segments joined by dots. The header and claims are objects marshalled to JSON and then
 * Base64-encoded; the claims carry the configured client id as issuer, the configured audience,
 * and issue and expiry times. The signature covers the two encoded segments joined by a dot,
 * signed with a private key that is loaded from the configured keystore on every call. Every
 * setting comes from ConfigStore.
 */
package com.dordavia.telluride.security.client;

import com.dordavia.telluride.security.client.config.ConfigConstants;
import com.dordavia.telluride.security.client.config.ConfigStore;
import com.dordavia.telluride.security.client.jwt.ClaimsSet;
import com.dordavia.telluride.security.client.jwt.Header;
import com.dordavia.telluride.security.client.utils.Base64Utils;
import com.dordavia.telluride.security.client.utils.JsonUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-instance state, so one instance can be reused; the keystore file is read again on
 * each build.
 */
public class JWTBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(JWTBuilder.class);

    /**
     * Joins the segments of the result and also the signing input, so the signed bytes are exactly
     * the result's first two segments and their separator.
     */
    private static final String JWT_SEP = ".";

    /**
     * Added to the issue time to get the expiry; an issue time of 1000 gives an expiry of 1300.
     */
    private static final long JWT_LIFETIME_SECONDS = 300;

    public JWTBuilder() {
    }

    /**
     * The header and claims must be built before the signature, because the signature is computed
     * over their encoded strings. Every keystore, key and signature failure propagates unchanged
     * to the caller.
     */
    public String buildJWT() throws IOException, UnrecoverableKeyException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException, SignatureException {

        // The same configured value goes into the header's algorithm field and is also passed as
        // the algorithm name to Signature.getInstance, so it must be a name the installed
        // providers accept.
        String jwsAlgorithm = ConfigStore.getConfigValue(ConfigConstants.JWS_SIGNATURE_ALG);
        LOGGER.debug("building JWT");

        String headerString;
        String claimSetString;
        String jwsSignature;

        headerString = buildHeader(jwsAlgorithm);
        LOGGER.debug("built headerString {}", headerString);

        claimSetString = buildClaims();
        LOGGER.debug("built claimSetString {}", claimSetString);

        jwsSignature = buildJWSSignature(jwsAlgorithm, headerString,
                claimSetString);
        LOGGER.debug("built jwsSignature");

        // For example, encoded parts A and B with signature S give "A.B.S".
        return headerString + JWT_SEP + claimSetString + JWT_SEP
                + jwsSignature;
    }


    private String buildHeader(String jwsAlgorithm) throws IOException {

        Header header = new Header();
        header.setAlgorithm(jwsAlgorithm);

        return encodeB64Json(header);
    }


    private String buildClaims() throws IOException {

        ClaimsSet claims = new ClaimsSet();
        // The issuer is the configured client id.
        claims.setIssuer(ConfigStore.getConfigValue(ConfigConstants.CLIENT_ID));
        // Both times are NumericDates, in seconds: the assertion expires JWT_LIFETIME_SECONDS
        // after it is issued.
        long issuedAt = System.currentTimeMillis() / 1000;
        claims.setIssuedAt(issuedAt);
        claims.setExpirationTime(issuedAt + JWT_LIFETIME_SECONDS);
        // The audience is copied from configuration as a single string.
        claims.setAudience(ConfigStore.getConfigValue(ConfigConstants.JWT_AUD));

        return encodeB64Json(claims);
    }

    private String buildJWSSignature(String jwsAlgorithm,
                                    String headerString, String claimSetString) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException,
            UnrecoverableKeyException, InvalidKeyException, SignatureException {

        PrivateKey privateKey = getPrivateKey();
        // The encoded header, the dot and the encoded claims are rebuilt exactly as they appear in
        // the result, so the signature matches what a receiver splits out.
        byte[] signatureData = (headerString + JWT_SEP + claimSetString)
                .getBytes("UTF-8");
        byte[] signedData = signData(jwsAlgorithm, signatureData, privateKey);
        LOGGER.trace("Signed Signature of {} bytes", signedData.length);

        // The raw signature bytes are Base64-encoded so they can be the third segment alongside
        // the two encoded JSON parts.
        return Base64Utils.encodeBase64(signedData);
    }

    /**
     * The keystore type, file location, password and key alias are all read from configuration.
     * One password is used both to open the store and to recover the key entry.
     */
    private PrivateKey getPrivateKey() throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException,
            UnrecoverableKeyException {
        KeyStore keyStore = KeyStore.getInstance(ConfigStore
                .getConfigValue(ConfigConstants.KEYSTORE_TYPE));
        LOGGER.trace("Fetched keyStore type {} ", keyStore);
        char[] keyStorePwd = ConfigStore.getConfigValue(
                ConfigConstants.KEYSTORE_PASSWORD).toCharArray();

        PrivateKey key;
        // The stream is closed whether load and getKey succeed or not.
        try (InputStream keyStoreStream = new FileInputStream(
                ConfigStore.getConfigValue(ConfigConstants.KEYSTORE_LOCN))) {

            keyStore.load(keyStoreStream, keyStorePwd);

            // getKey returns null when the alias has no entry; the cast throws ClassCastException
            // if the entry holds a key that is not a private key.
            key = (PrivateKey) keyStore.getKey(
                    ConfigStore.getConfigValue(ConfigConstants.KEY_ALIAS),
                    keyStorePwd);
        }
        LOGGER.debug("Stream closed");

        return key;
    }

    /**
     * A new Signature object is created on every call, so concurrent builds share no signing
     * state.
     */
    private static byte[] signData(String jwsAlgorithm, byte[] data,
                                   PrivateKey privateKey) throws InvalidKeyException, SignatureException,
            NoSuchAlgorithmException {
        Signature signature = Signature.getInstance(jwsAlgorithm);
        LOGGER.trace("Fetched signature algorithm {}", signature);
        signature.initSign(privateKey);
        signature.update(data);
        return signature.sign();
    }

    /**
     * Marshals the object to JSON through JsonUtils, then Base64-encodes the string's bytes; both
     * the header and the claims pass through here.
     */
    private <T> String encodeB64Json(T object) throws IOException {
        String jsonString = JsonUtils.marshall(object);
        LOGGER.trace("Constructed JSON {}", jsonString);
        return Base64Utils.encodeBase64(jsonString.getBytes());
    }

}
