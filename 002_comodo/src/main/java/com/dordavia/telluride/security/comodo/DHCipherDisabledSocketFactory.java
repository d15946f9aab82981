/*
 * Each of the four createSocket overloads hands socket creation to the commons-httpclient
 * superclass unchanged. It then passes the new socket through updateSocketCipherSuites before
 * returning it. The fixed suite list is shared by every socket, so all connections made through
 * this factory negotiate from the same four suites.
 */
package com.dordavia.telluride.security.comodo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.net.ssl.SSLSocket;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;
import org.apache.log4j.Logger;

/**
* SSL socket factory that restricts every created socket to a fixed list of
* RSA cipher suites, leaving out the Diffie-Hellman ones.
*
*/
public class DHCipherDisabledSocketFactory extends SSLProtocolSocketFactory {
    private static final Logger LOGGER = Logger.getLogger(ComodoManager.class);
    /**
     * GCM suites come before CBC ones, and 256-bit before 128-bit within each mode. Every name
     * must be supported by the running JVM, because SSLSocket.setEnabledCipherSuites rejects an
     * unknown suite with IllegalArgumentException.
     */
    private static final String[] ENABLED_CIPHER_SUITES = { 
        "TLS_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_RSA_WITH_AES_256_CBC_SHA",
        "TLS_RSA_WITH_AES_128_CBC_SHA"
    };
    
    /* (non-Javadoc)
     * @see org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory#createSocket(java.lang.String, int, java.net.InetAddress, int, org.apache.commons.httpclient.params.HttpConnectionParams)
     */
     public Socket createSocket(final String host, final int port, final InetAddress localAddress, final int localPort, final HttpConnectionParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
         // This overload carries httpclient connection parameters. The superclass handles them,
         // and the socket it returns gets the same restriction as the other overloads.
         return updateSocketCipherSuites(super.createSocket(host, port, localAddress, localPort, params));
     }
     
     /* (non-Javadoc)
      * @see org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory#createSocket(java.lang.String, int, java.net.InetAddress, int)
      */
      public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException, UnknownHostException {
          return updateSocketCipherSuites(super.createSocket(host, port, clientHost, clientPort));
      }
 
    /* (non-Javadoc)
     * @see org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory#createSocket(java.lang.String, int)
     */
     public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
         return updateSocketCipherSuites(super.createSocket(host, port));
     }
 
    /* (non-Javadoc)
     * @see org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory#createSocket(java.net.Socket, java.lang.String, int, boolean)
     */
     public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
         // This overload layers TLS over an already connected socket. The restriction still
         // applies because the layered result is also an SSLSocket.
         return updateSocketCipherSuites(super.createSocket(socket, host, port, autoClose));
     }
 
     public Socket updateSocketCipherSuites(final Socket socket) throws IOException {
         // The superclass is assumed to return an SSLSocket; any other socket type would fail here
         // with ClassCastException.
         SSLSocket sslsock = (SSLSocket) socket;
         // The full supported list is printed before it is narrowed, which shows which of the
         // fixed suites this JVM can enable.
         System.out.println("Ciphers = "+Arrays.asList(sslsock.getSupportedCipherSuites()));
         // The enabled list is replaced, not filtered, so a server offering none of the four
         // suites fails the handshake.
         sslsock.setEnabledCipherSuites(ENABLED_CIPHER_SUITES);
         writeDebugLog( "Created and set cipher suites " + Arrays.asList(ENABLED_CIPHER_SUITES) );
         return sslsock;
     } 
     
     private void writeDebugLog(String deb) {
         DHCipherDisabledSocketFactory.LOGGER.debug(deb);
         System.out.println(deb);    
     }
     
     private void writeErrorLog(String message,Exception exception) {
         if ( exception != null ) {
             DHCipherDisabledSocketFactory.LOGGER.error( message, exception );
             System.err.println( message );
             exception.printStackTrace();
         }
         else {
             DHCipherDisabledSocketFactory.LOGGER.error( message );
             System.err.println( message );
         }
     }
 
 }
