package com.dordavia.telluride.security.comodo;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.SocketFactory;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.log4j.Logger;

public class EasySSLSocketFactory implements SecureProtocolSocketFactory {
    private static final Logger LOGGER = Logger.getLogger( ComodoManager.class );
    private URL keystoreUrl = null;
    private String keystoreType = null;
    private String keystorePassword = null;
    private URL truststoreUrl = null;
    private String truststorePassword = null;
    private SSLContext sslcontext = null;

    /**
     * Only stores the settings. The SSLContext is built lazily on the first createSocket call, so
     * a bad keystore URL or password shows up then, not here.
     */
    public EasySSLSocketFactory(URL keystoreUrl, String keystoreType, String keystorePassword, URL truststoreUrl, String truststorePassword) {

        writeDebugLog("EasySSLSocketFactory - Starts After Super()");
        this.keystoreUrl = keystoreUrl;
        this.keystoreType = keystoreType;
        this.keystorePassword = keystorePassword;
        this.truststoreUrl = truststoreUrl;
        this.truststorePassword = truststorePassword;
        writeDebugLog("EasySSLSocketFactory - Ends");
    }

    /**
   * Returns a KeyStore for given parameters
   * @param url The location of the KeyStore
   * @param type This is the keystore type of CERT
   * @param password This is password of keystore
    * @return java.security.KeyStore  KeyStore object from parameters
    */
    private static KeyStore createKeyStore(final URL url, final String type, final String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

        if (url == null) {
            throw new IllegalArgumentException("Keystore url may not be null");
        }
        // The keystore type is used as given. A null or unknown type fails in KeyStore.getInstance
        // before the stream is opened.
        KeyStore keystore = KeyStore.getInstance(type);
        InputStream is = null;
        try {
            is = url.openStream();
            // A null password still loads the store, but KeyStore then skips its integrity check.
            keystore.load(is, password != null ? password.toCharArray():null);
        } 
        finally {
            // Closed in finally, so the stream is released even when load fails on a wrong
            // password or format.
            if (is != null) {
                is.close();
            }
        }
        return keystore;
    }

    /**
   * Returns an array of KeyManagers for KeyStore and given password parameters
   * @param keystore This is the keystore object
   * @param password This is password of keystore
   * @return javax.net.ssl.KeyManager  array of KeyManagers
   */
    private static KeyManager[] createKeyManagers(final KeyStore keystore, final String password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        if (keystore == null) {
            throw new IllegalArgumentException("Keystore may not be null");
        }
        KeyManagerFactory kmfactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The keystore password is also used to recover the keys, so every key entry must share
        // that password.
        kmfactory.init(keystore, password != null ? password.toCharArray():null);         
        return kmfactory.getKeyManagers(); 
    }

    /**
   * Returns an array of TrustManager for KeyStore
   * @param keystore This is the keystore object
   * @return javax.net.ssl.TrustManager  array of TrustManager
   */
    private static TrustManager[] createTrustManagers(final KeyStore keystore) throws KeyStoreException, NoSuchAlgorithmException {
        if (keystore == null) {
            throw new IllegalArgumentException("Keystore may not be null");
        }
        TrustManagerFactory tmfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmfactory.init(keystore);
        return tmfactory.getTrustManagers();
    }
    
   /**
   * Returns an SSL context
   * @return javax.net.ssl.SSLContext  SSLContext
    */
    private SSLContext createSSLContext() throws Exception {
        writeDebugLog("createSSLContext - Starts");
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            writeDebugLog("SSLContext Created");

            // Use the configured keystore for the client's key when given
            KeyManager[] keymanagers = null;
            // With no keystore URL, null key managers are passed to SSLContext.init and the
            // provider's default key manager applies.
            if (this.keystoreUrl != null) {
                KeyStore keystore = createKeyStore(this.keystoreUrl, this.keystoreType, this.keystorePassword);
                keymanagers = createKeyManagers(keystore, this.keystorePassword);
            }

            // Use the configured truststore when given, otherwise the platform default trust managers
            TrustManager[] trustmanagers = null;
            if (this.truststoreUrl != null) {
                // The truststore is always read as KeyStore.getDefaultType(); keystoreType is not
                // applied to it.
                KeyStore truststore = createKeyStore(this.truststoreUrl, KeyStore.getDefaultType(), this.truststorePassword);
                trustmanagers = createTrustManagers(truststore);
            }
            // Null trust managers make SSLContext.init fall back to the platform's default trust
            // managers.
            context.init(keymanagers, trustmanagers, new SecureRandom());
            
            writeDebugLog("SSLContext Initiated");
            
            // Set additional properties
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            
            writeDebugLog("createSSLContext - Ends");
            return context;
        }
        catch ( NoSuchAlgorithmException ex ) {
            writeErrorLog("NoSuchAlgorithmException" + ex.getMessage(), ex );
            throw new Exception(ex.getMessage());
        } 
        catch ( GeneralSecurityException ex ) {
            writeErrorLog("GeneralSecurityException" + ex.getMessage(), ex );
            throw new Exception(ex.getMessage());
        }
    }
    
   /**
   * Returns an SSL context
   * @return javax.net.ssl.SSLContext  SSLContext
   */
    private SSLContext getSSLContext() throws IOException {
        writeDebugLog("getSSLContext - Starts");
        try{
            // Built once and then reused. If building fails, the field stays null, so the next
            // call tries again.
            if ( this.sslcontext == null) {
                this.sslcontext = createSSLContext();
            }
        }catch(Exception ex){
            ex.printStackTrace();
            // Every failure reaches the caller as an IOException, because the
            // SecureProtocolSocketFactory methods may only throw IOException.
            throw new IOException(ex.getMessage(), ex);
        }
        writeDebugLog("getSSLContext - Ends");
        return this.sslcontext;
    }

    /**
   * Creates a new socket connection to the given host. The connection timeout is not applied;
   * a non-zero timeout only requires a Java version that supports connect timeouts.
   * @param host the host name/IP
   * @param port the port on the host
   * @param clientHost the local host name/IP to bind the socket to
   * @param clientPort the port on the local machine
   * @param params Http connection parameters
   * @return java.net.Socket Socket connected to the specified host and port
    * @throws IOException Signals that an I/O exception has occurred.
   * @throws UnknownHostException Shows unknown host exception
   * @throws ConnectTimeoutException connect to socket timeout exception
   */
   public Socket createSocket(final String host, final int port, final InetAddress clientHost, final int clientPort, final HttpConnectionParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
        writeDebugLog("createSocket - Starts");
        // Null params are rejected because the connection timeout is read from them.
        if (params == null) {
            throw new IllegalArgumentException("Parameters may not be null");
        }
        int timeout = params.getConnectionTimeout();
        SocketFactory socketfactory = getSSLContext().getSocketFactory();
        // Both branches create the socket the same way. A non-zero timeout differs only in needing
        // hasConnectMethod to return true, or UnsupportedOperationException is thrown.
        if (timeout == 0) {
            writeDebugLog("createSocket - Ends");
            return socketfactory.createSocket(host, port, clientHost, clientPort);
        } else {
            if(this.hasConnectMethod()){
                Socket socket = socketfactory.createSocket(host, port, clientHost, clientPort);
                writeDebugLog("createSocket - Ends");
                return socket;
            }
            throw new UnsupportedOperationException("This java version does not have option for socket connect timeout");
        }
    }
   
/**
* Checks whether Java version is 1.4 and above.
*
* @return true if java.net.SocketAddress is available
*/
   private boolean hasConnectMethod() {
        writeDebugLog("hasConnectMethod - Starts");
        try {
            // The class is only looked up, never used. A ClassNotFoundException is the sole way to
            // get false.
            Class.forName("java.net.SocketAddress");
        } catch (ClassNotFoundException e) {
            writeDebugLog("hasConnectMethod - Ends with false");
            return false;
        }
        writeDebugLog("hasConnectMethod - Ends with true");
        return true;
    }
   
    /**
     * Creates a new socket connection to the named host on the specified port and binds
     * to the specified local address and port.

     * @param host the host name/IP
     * @param port the port on the host
     * @param localAddress the local host name/IP to bind the socket to
     * @param localPort the port on the local machine
     * @return The new socket
     * @throws IOException if an I/O error occurs while creating the socket
     * @throws UnknownHostException if the host name cannot be resolved
     */
     public Socket createSocket(final String host, final int port, final InetAddress localAddress, final int localPort) throws IOException, UnknownHostException {
        writeDebugLog("createSocket - Starts & Ends");
        return getSSLContext().getSocketFactory().createSocket(host, port, localAddress, localPort);
     }

    /**
    * Creates a new socket connection to the named host on the specified port and with default local host and port
    * @param host the host name/IP
    * @param port the port on the host
    * @return The new socket
    * @throws IOException if an I/O error occurs while creating the socket
    * @throws UnknownHostException if the host name cannot be resolved
    */
   public Socket createSocket(final String host, final int port) throws IOException, UnknownHostException {
        writeDebugLog("createSocket - Starts & Ends");
        return getSSLContext().getSocketFactory().createSocket(host,port);
   }

  /**
    *Creates a Socket connected to a named host using an existing socket. The socket already has a local address and port bound.
    * This is the decorator pattern.
    *
    * @param socket existing socket
    * @param host the host name/IP
    * @param port the port on the host
    * @param autoClose a flag for closing the underling socket when this socket is closed
    * @return Socket with established connection to the server
    * @throws IOException if an I/O error occurs while creating the socket
    * @throws UnknownHostException if the host name cannot be resolved
    */
    public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose) throws IOException, UnknownHostException {
        writeDebugLog("createSocket - Starts & Ends");
        // Layers TLS over an already connected socket. When autoClose is true, closing the
        // returned socket also closes the one passed in.
        return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
    }


     private void writeDebugLog(String deb) {
         EasySSLSocketFactory.LOGGER.debug(deb);
         System.out.println(deb);    
     }
     
     private void writeErrorLog(String message,Exception exception) {
         if ( exception != null ) {
             EasySSLSocketFactory.LOGGER.error( message, exception );
             System.err.println( message );
             exception.printStackTrace();
         }
         else {
             EasySSLSocketFactory.LOGGER.error( message );
             System.err.println( message );
         }
     }

}
