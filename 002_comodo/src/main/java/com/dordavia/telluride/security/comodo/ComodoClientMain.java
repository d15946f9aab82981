/*
 * Command-line entry point that reads a client ID, a config file path and a command name. It
 * builds one ComodoManager from the file and client ID, then calls the single manager operation
 * the command names. Commands are compared case-insensitively, and two of them also need a
 * certificate ID as a fourth argument. Usage and input errors go both to the log4j logger and to
 * standard error through writeErrorLog.
 */
package com.dordavia.telluride.security.comodo;

import java.io.File;

import org.apache.log4j.Logger;

public class ComodoClientMain {
    
    private static final Logger LOGGER = Logger.getLogger( ComodoClientMain.class );

  /**
   * This is main method
   * @param args This is array of string
   * @throws Exception exception while invoking api
   */
  public static void main(String[] args) throws Exception {
    
    // This check runs before any argument is read, so args[1] and args[2] below always exist. The
    // process exits with status 0 even on this error.
    if ( args.length < 3 ) {
        ComodoClientMain.writeErrorLog("Syntax:- Java ComodoClientMain  <CLIENT_ID> <PROPERTY_FILE_PATH> <ALL || GENERATE_PRIVATE_PUBLIC_KEY_AND_SUBMIT_FOR_CSR  || REGISTER_TO_OAUTH_SERVER || DOWNLOAD_CERTIFICATE_AND_REGISTER_TO_OAUTH [CERT_ID]  || GENERATE_CERTIFICATE_AND_ADD_TO_OAUTH || DOWNLOAD_CERTIFICATE_AND_ADD_TO_OAUTH [CERT_ID] || ADD_CERTIFICATE_TO_OAUTH",null );
        System.exit(0);
    }
    
    ComodoManager comodoManager = null;
    File file = new File( args[1] );
    
    // A missing config file stops the run here, so comodoManager is non-null in every branch
    // below.
    if ( !file.exists() ) {
        ComodoClientMain.writeErrorLog("Config file " + args[1] + " is missing ",null );
        System.exit(0);
    }
    else {
        comodoManager = new ComodoManager( file, args[0] );
    }
    // For example, the arguments "c1 app.properties all" reach doAll(), because "all" equals "ALL"
    // when case is ignored.
    if ( args[2].equalsIgnoreCase( "ALL" ) ) {
        comodoManager.doAll();
    }
    else if ( args[2].equalsIgnoreCase( "GENERATE_PRIVATE_PUBLIC_KEY_AND_SUBMIT_FOR_CSR" ) ) {
        comodoManager.generateAndSubmitForSigning();
    }
    else if ( args[2].equalsIgnoreCase( "DOWNLOAD_CERTIFICATE_AND_REGISTER_TO_OAUTH" ) ) {
        // args[3] is the certificate ID; without it, the usage for this command is logged and the
        // process exits.
        if ( args.length < 4 ) {
            ComodoClientMain.writeErrorLog( "Syntax:- Java ComodoClientMain  <CLIENT_ID> <PROPERTY_FILE_PATH> <DOWNLOAD_CERTIFICATE_AND_REGISTER_TO_OAUTH [CERT_ID]>", null );
            System.exit(0);
        }
        else {
            comodoManager.downloadCertificateAndRegister( args[3] );
        }
    }
    else if ( args[2].equalsIgnoreCase( "REGISTER_TO_OAUTH_SERVER" ) ) {
        comodoManager.registerPublicKeyToOAuthServer( true );
    }
    else if ( args[2].equalsIgnoreCase( "GENERATE_CERTIFICATE_AND_ADD_TO_OAUTH" ) ) {
        comodoManager.generateCertificateAndAddToOAuth();
    }
    else if ( args[2].equalsIgnoreCase( "DOWNLOAD_CERTIFICATE_AND_ADD_TO_OAUTH" ) ) {
        if ( args.length < 4 ) {
            ComodoClientMain.writeErrorLog( "Syntax:- Java ComodoClientMain  <CLIENT_ID> <PROPERTY_FILE_PATH> <DOWNLOAD_CERTIFICATE_AND_ADD_TO_OAUTH [CERT_ID]>", null );
            System.exit(0);
        }
        else {
            comodoManager.downloadCertificateAndAddToOAuth( args[3] );
        }
    }
    else if ( args[2].equalsIgnoreCase( "ADD_CERTIFICATE_TO_OAUTH" ) ) {
        comodoManager.addPublicKeyToOAuthServer();
    }
    else {
        // An unknown command logs the full usage but, unlike the checks above, does not call
        // System.exit, so main simply returns.
        ComodoClientMain.writeErrorLog("Syntax:- Java ComodoClientMain  <CLIENT_ID> <PROPERTY_FILE_PATH> <ALL || GENERATE_PRIVATE_PUBLIC_KEY_AND_SUBMIT_FOR_CSR  || REGISTER_TO_OAUTH_SERVER || DOWNLOAD_CERTIFICATE_AND_REGISTER_TO_OAUTH [CERT_ID]  || GENERATE_CERTIFICATE_AND_ADD_TO_OAUTH || DOWNLOAD_CERTIFICATE_AND_ADD_TO_OAUTH [CERT_ID] || ADD_CERTIFICATE_TO_OAUTH", null);
    }
  }

 /**
  * This is write error log method
  * @param message This is message field
  * @param exception This is exception field
  * @throws Exception exception while invoking api
  */
    private static void writeErrorLog(String message,Exception exception) throws Exception {
        // With an exception, the stack trace is logged and printed as well; with null, only the
        // message is.
        if ( exception != null ) {
            ComodoClientMain.LOGGER.error( message, exception );
            System.err.println( message );
            exception.printStackTrace();
        }
        else {
            ComodoClientMain.LOGGER.error( message );
            System.err.println( message );
        }
    }
    
}
