/*
 * Enrols a client certificate. It creates a key pair and a CSR with keytool run as an OS process,
 * submits the CSR to a certificate authority's SOAP service, and polls until the certificate is
 * signed. It then downloads and reorders the chain and registers the public certificate with an
 * OAuth server. The constructor reads the properties file, fills the trust store and sets the
 * JVM-wide javax.net.ssl properties. After that, doAll or generateCertificateAndAddToOAuth runs
 * the whole flow. Alternatively, generateAndSubmitForSigning returns an ID that a later
 * downloadCertificateAndRegister or downloadCertificateAndAddToOAuth call consumes. Mutable fields
 * such as keyStoreFile, keyStorePass, strAlias and newKeyStoreFlag carry state from one step to
 * the next.
 */
package com.dordavia.telluride.security.comodo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.log4j.Logger;

/**
 * One instance serves one client ID. Its methods change the fields below as they run, so calls on
 * an instance depend on the calls that came before them.
 */
public class ComodoManager {
private static final Logger LOGGER = Logger.getLogger(ComodoManager.class);
	
	/**
	 * Filled once by the constructor and read by every step afterwards. A required key that is
	 * missing makes the trim or equalsIgnoreCase call on its null value throw.
	 */
	Properties prop = new Properties();
	
	/**
	 * If keyStore_PASSWORD and trustStore_PASSWORD are absent, both passwords get the value
	 * derived from the client ID. generatePublicKey(true) and the own-keystore branch of the
	 * constructor replace keyStorePass.
	 */
	String keyStorePass = null;
	String trustStorePass = null;
	String keyStoreAndTrustStorePath = null;
	String clientID = null;
	/**
	 * Names one of three files: the client key store, the NEW_ key store used while the client one
	 * still exists, or the configured own key store. The constructor, generatePublicKey and
	 * useClientKeyStoreWhenNoNewOne reassign it.
	 */
	File keyStoreFile = null;
	File comodoTrustStoreFile = null;
	HttpClient httpClient = null;
	String strKeytoolCmd = null;
	String strDomainSuffix = null;
	/**
	 * Set by collectCert from the download response, or by initRenewalID from the renew file, and
	 * written out by createRenewalIdPropertyFile.
	 */
	String strRenewalID = null;
	Integer validityDays = null;
	/**
	 * The key entry alias used by genkey, certreq, export and the token config.
	 * generatePublicKey(true) overwrites it with own_KEY_ALIAS.
	 */
	String strAlias = null;
	String strStoreType = null;
	String strTrustStoreType = null;
	String strSignatureAlgorithm = null;
	
	boolean keystoreFileGenerated = false;
	/**
	 * When true, three things are skipped: deleting the key store, the NEW_ swap in
	 * updateOAuthSecurityConfig, and the password-change retry in executeOSCommand.
	 */
	boolean ownKeyStoreFlag = false;
	/**
	 * Set before changePassword runs and never cleared, so the password-change retry happens at
	 * most once per instance.
	 */
	boolean passwordChangeFlag = false;
	/**
	 * When true, httpPost registers DHCipherDisabledSocketFactory for https before every request.
	 */
	boolean disable_DHCIPHER = false;
	
	/**
	 * Supplies the 1 to 20 second pause that httpPost waits before each call.
	 */
	Random randomGenerator = new Random();
	/**
	 * Only affects the trust store type: PKCS12 on a 1.3 runtime when the key store is not JKS,
	 * otherwise JKS.
	 */
	boolean isJDK13 = false;
		
	/**
	 * True when the client key store already existed at construction, so new keys go to the NEW_
	 * file. updateOAuthSecurityConfig reads it to decide whether to swap the files, and
	 * useClientKeyStoreWhenNoNewOne clears it.
	 */
	boolean newKeyStoreFlag = false;
	/**
	 * Taken from the https.proxyHost and https.proxyPort system properties and applied to every
	 * HttpClient that httpPost creates.
	 */
	String httpsProxyHost = null;
	Integer httpsProxyPort = null;
	
	/**
	 * Loads the property file and enables proxy
	 * If proxy JVM variables are set.
	 *   
	 * @param propertyFile File is the property file
	 * @param clientID String is the clientID
	 */
	public ComodoManager(File propertyFile, String clientID) throws Exception {
		writeDebugLog("ComodoClient Object Creation - Starts");
		this.clientID = clientID;
		// The ID must have at least six characters because substring(0,6) is taken for the derived
		// password. A shorter ID would throw StringIndexOutOfBoundsException there.
		if(this.clientID == null || this.clientID.length() < 6) {
			throw new Exception("ClientID should be atleast 6 characters");
		}
		
		// The stream is closed in the finally block whether or not loading fails. A load error is
		// logged and rethrown, so no instance is created.
		FileInputStream fis = new FileInputStream(propertyFile);
		try {
			prop.load(fis);
		} catch(Exception ex) {
			writeErrorLog("ComodoClient Object Creation - Error in Property file load", ex);
			throw ex;
		} finally {
			if(fis != null) {
				fis.close();
			}
		}
		
		httpsProxyHost = System.getProperty("https.proxyHost");
		if(httpsProxyHost != null) {
			// The port is only read when a host is set, and defaults to 443. A non-numeric value
			// throws NumberFormatException.
			httpsProxyPort = new Integer(System.getProperty("https.proxyPort", "443"));
		}			
				
		keyStoreAndTrustStorePath = prop.getProperty("keyStoreAndTrustStorePath");
		// keyStoreAndTrustStorePath and validity_DAYS are required: a missing value throws
		// NullPointerException on trim, and a non-integer validity throws NumberFormatException.
		keyStoreAndTrustStorePath = keyStoreAndTrustStorePath.trim();
		validityDays = new Integer(prop.getProperty("validity_DAYS").trim());
		
		strStoreType = prop.getProperty("keyStore_TYPE", "PKCS12");		
		strSignatureAlgorithm = prop.getProperty("signature_ALGORITHM", "SHA256withRSA");					
		
		// Ensures the directory ends with a separator, because every file path is built by plain
		// concatenation. For example, "/opt/ks" becomes "/opt/ks/".
		if(!(keyStoreAndTrustStorePath.endsWith("/") || keyStoreAndTrustStorePath.endsWith("\\") )) {
			keyStoreAndTrustStorePath = keyStoreAndTrustStorePath +"/";
		}
		
		if(System.getProperty("java.version").startsWith("1.3")) {
			isJDK13 = true;
		}
		
		
		// With directory "/opt/ks/", ID "KPOS0123" and suffix ".p12", the path is
		// "/opt/ks/KPOS0123.p12". If that file exists, work moves to "/opt/ks/NEW_KPOS0123.p12" so
		// the existing key store stays untouched until updateOAuthSecurityConfig swaps the files.
		keyStoreFile = new File(keyStoreAndTrustStorePath+clientID+prop.getProperty("keyStore_SUFFIX"));
		if(keyStoreFile.exists()) {
			writeDebugLog("New File - "+keyStoreFile.getAbsolutePath() +" was already exists hence the NEW file with perfix of NEW_ will be created");
			keyStoreFile = new File(keyStoreAndTrustStorePath+"NEW_"+clientID+prop.getProperty("keyStore_SUFFIX"));
			newKeyStoreFlag = true;
		}
		
		// The trust store lives in the same directory and is named after the client ID. Its
		// extension follows the chosen type.
		if(!strStoreType.equalsIgnoreCase("JKS") && isJDK13 ) {
			comodoTrustStoreFile = new File(keyStoreAndTrustStorePath+clientID+"_comodo_trustStore.p12");
			strTrustStoreType = "PKCS12";
		} else {
			comodoTrustStoreFile = new File(keyStoreAndTrustStorePath+clientID+"_comodo_trustStore.jks");
			strTrustStoreType = "JKS";
		}
					
		
		strDomainSuffix = prop.getProperty("domain_SUFFIX").trim();
		// derived from the client ID unless set, as the keystores of earlier enrolments have them
		String derivedPass = new String(Base64.encodeBase64(clientID.substring(0,6).getBytes()));
		keyStorePass = prop.getProperty("keyStore_PASSWORD", derivedPass).trim();
		trustStorePass = prop.getProperty("trustStore_PASSWORD", derivedPass).trim();
		strKeytoolCmd = prop.getProperty("keytool_COMMAND", "keytool");
		System.out.println("Value = "+ prop.getProperty("disable_DHCIPHER"));
		// Any value other than "true", in any case, and an absent key both leave the flag false.
		disable_DHCIPHER = (prop.getProperty("disable_DHCIPHER", "false").equalsIgnoreCase("true"));
		
		 
		
		// The ID is lower-cased and its underscores become dots, then the lower-cased suffix is
		// appended. For example, "Store_01" with ".corp.local" gives "store.01.corp.local".
		strAlias = clientID.toLowerCase().replace('_','.') + strDomainSuffix.toLowerCase();
		
		// own_KEYSTORE_FLAG is required. When it is true, the configured key store replaces the
		// generated one, along with its password and type.
		if(prop.getProperty("own_KEYSTORE_FLAG").equalsIgnoreCase("true")) {
			ownKeyStoreFlag = true;
			keyStoreFile = new File(keyStoreAndTrustStorePath + prop.getProperty("own_KEYSTORE_FILE").trim());
			keyStorePass = prop.getProperty("own_KEYSTORE_PASSWORD").trim();
			strStoreType = prop.getProperty("own_KEYSTORE_TYPE", "PKCS12").trim();			
		} else if(keyStoreFile.exists()) {
			executeOSCommand(strKeytoolCmd+" -noprompt -list -alias "+strAlias+" -keystore "+keyStoreFile.getAbsolutePath() + " -storetype "+strStoreType+" -keypass "+keyStorePass + " -storepass "+keyStorePass);
		}
		
		
		// Each of the five CA certificates is read from the key store directory and imported into
		// the trust store under a fixed alias. An existing alias is replaced, and other import
		// failures are logged without stopping construction.
		File f_Comodo_High_Assurance= new File(keyStoreAndTrustStorePath+"Comodo_High_Assurance.cer");
		importCertificateToKeyStore(comodoTrustStoreFile.getAbsolutePath(), "Comodo_High_Assurance", f_Comodo_High_Assurance.getAbsolutePath(), trustStorePass,  strTrustStoreType);
		
		File f_Comodo_High= new File(keyStoreAndTrustStorePath+"Comodo_High.cer");
		importCertificateToKeyStore(comodoTrustStoreFile.getAbsolutePath(), "Comodo_High", f_Comodo_High.getAbsolutePath(), trustStorePass,  strTrustStoreType);
		
		File f_addtrustexternalcaroot= new File(keyStoreAndTrustStorePath+"addtrustexternalcaroot.crt");
		importCertificateToKeyStore(comodoTrustStoreFile.getAbsolutePath(), "addtrustexternalcaroot", f_addtrustexternalcaroot.getAbsolutePath(), trustStorePass,  strTrustStoreType);
		
		File f_comodorsaaddtrustca= new File(keyStoreAndTrustStorePath+"comodorsaaddtrustca.crt");
		importCertificateToKeyStore(comodoTrustStoreFile.getAbsolutePath(), "comodorsaaddtrustca", f_comodorsaaddtrustca.getAbsolutePath(), trustStorePass,  strTrustStoreType);
		
		File f_comodorsaorganizationvalidationsecureserverca= new File(keyStoreAndTrustStorePath+"comodorsaorganizationvalidationsecureserverca.crt");
		importCertificateToKeyStore(comodoTrustStoreFile.getAbsolutePath(), "comodorsaorganizationvalidationsecureserverca", f_comodorsaorganizationvalidationsecureserverca.getAbsolutePath(), trustStorePass,  strTrustStoreType);
		
		
		
		// These are JVM-wide properties, so they affect every default SSL connection in the
		// process. The key store named here may not exist yet; it is created later by
		// generatePrivateKeyStoreAndCSR.
		System.setProperty("javax.net.ssl.keyStore", keyStoreFile.getAbsolutePath());
		System.setProperty("javax.net.ssl.keyStorePassword", keyStorePass);
		System.setProperty("javax.net.ssl.keyStoreType", strStoreType);
		System.setProperty("javax.net.ssl.trustStore", comodoTrustStoreFile.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", trustStorePass);
		System.setProperty("javax.net.ssl.trustStoreType", strTrustStoreType);
		
		
		System.setProperty("javax.net.ssl.sslProtocol", "TLSv1");
		writeDebugLog("ComodoClient Object Creation - Ends");
	}	
	
	
	/**
	 * @param ownKeyStore
	 * @throws Exception
	 */
	public void registerPublicKeyToOAuthServer(boolean ownKeyStore) throws Exception  {
		writeDebugLog("registerPublicKeyToOAuthServer - Starts");
		try {
			// Both the argument and the configuration flag must be true before the certificate is
			// exported from the own key store. That export rewrites strAlias, keyStoreFile and
			// keyStorePass.
			if(ownKeyStore && prop.getProperty("own_KEYSTORE_FLAG").equalsIgnoreCase("true") ) {
				generatePublicKey(true);
			}
			
			String displayName = null;
			// For an ID with one of the three prefixes, "KPOS0123" becomes "KPOS Store# 0123".
			// Otherwise underscores and hyphens become spaces and the first letter is upper-cased,
			// so "store_front-1" becomes "Store front 1".
			if(clientID.startsWith("KPOS") ||  clientID.startsWith("NPOS") ||  clientID.startsWith("TPOS") ) {
				displayName = clientID.substring(0,4) + " Store# "+clientID.substring(4);
			} else {
				displayName = clientID.replace('_',' ').replace('-',' ');
				displayName = displayName.substring(0, 1).toUpperCase()+displayName.substring(1);
			}
			
			writeDebugLog(prop.getProperty("oauth_REGISTER_JSON_REQUEST"));
			// MessageFormat treats braces as placeholders, so the outer JSON braces are added
			// around the formatted text rather than written in the template. Placeholder {5}
			// receives the first certificate of the signed file with escaped line breaks.
			Format mfmt = new MessageFormat(prop.getProperty("oauth_REGISTER_JSON_REQUEST"));
			Object[] arguments = {displayName, prop.getProperty("oauth_REGISTER_EMAIL"),  clientID, prop.getProperty("oauth_REGISTER_PHONE"), new String(Base64.encodeBase64(clientID.substring(0,6).getBytes())) , getFileContentForOAuthRegistration(clientID+"_Signed_Public.cer")};
			String strPost = "{"+mfmt.format(arguments)+"}";
			
			String output = httpPost(prop.getProperty("oauth_REGISTER_URL"),strPost,"application/json;charset=utf-8", null, null);
			
			if(output != null) {
				// Success is a body of "true", an empty body, or either spelling of the SUCCESS
				// status; only success updates the token config. An ERROR status is logged, and
				// any other body leaves the config unchanged with no error logged.
				if(output.equalsIgnoreCase("true") || output.length() == 0 || output.indexOf("\"status\":\"SUCESS\"") >= 0 ||  output.indexOf("\"status\":\"SUCCESS\"") >= 0 ) {
					writeDebugLog("Successfully Certificate Added to OAuth Server");
					updateOAuthSecurityConfig();					
				} else if(output.indexOf("\"status\":\"ERROR\"") >= 0) {
					writeErrorLog("Not registered to OAuth Server", null);
					writeErrorLog("Response = "+output, null);
				}
			} else {
				writeErrorLog("Not registered to OAuth Server", null);
			}
			
		} catch(Exception  ex) {
			writeErrorLog("Exception in registerPublicKeyToOAuthServer:"+ex.getMessage(), ex);
			throw ex;
		}
		writeDebugLog("registerPublicKeyToOAuthServer - Ends");
	}
	
	/**
	 * @throws Exception
	 */
	public void addPublicKeyToOAuthServer() throws Exception  {
		writeDebugLog("addPublicKeyToOAuthServer - Starts");
		try {					
			// With the own-keystore flag set, the certificate is re-exported from the own key
			// store on every call. Otherwise an export happens only when the signed certificate
			// file is missing.
			if(prop.getProperty("own_KEYSTORE_FLAG").equalsIgnoreCase("true") ) {
				generatePublicKey(true);
			}
			
			if(!new File(keyStoreAndTrustStorePath+clientID+"_Signed_Public.cer").exists()) {
				generatePublicKey(false);
			}			
			
			writeDebugLog(prop.getProperty("oauth_ADD_CERTIFICATE_JSON_REQUEST"));
			Format mfmt = new MessageFormat(prop.getProperty("oauth_ADD_CERTIFICATE_JSON_REQUEST"));
			// The placeholders here are ordered differently from the register request: {0} is the
			// certificate, {1} the client ID and {2} the derived password.
			Object[] arguments = {getFileContentForOAuthRegistration(clientID+"_Signed_Public.cer"),  clientID,  new String(Base64.encodeBase64(clientID.substring(0,6).getBytes()))};
			String strPost = "{"+mfmt.format(arguments)+"}";
			
			String output = httpPost(prop.getProperty("oauth_ADD_CERTIFICATE_URL"),strPost,"application/json;charset=utf-8", null, null);
			
			if(output != null) {
				if(output.equalsIgnoreCase("true") || output.length() == 0 || output.indexOf("\"status\":\"SUCESS\"") >= 0 || output.indexOf("\"status\":\"SUCCESS\"") >= 0   ) {
					writeDebugLog("Successfully Certificate added to OAuth Server");
					updateOAuthSecurityConfig();					
				} else if(output.indexOf("\"status\":\"ERROR\"") >= 0) {
					writeErrorLog("Certificate NOT added to OAuth Server", null);
					writeErrorLog("Response = "+output, null);
				}
			} else {
				writeErrorLog("Certificate NOT added to OAuth Server", null);
			}
			
		} catch(Exception  ex) {
			writeErrorLog("Exception in addPublicKeyToOAuthServer:"+ex.getMessage(), ex);
			throw ex;
		}
		writeDebugLog("addPublicKeyToOAuthServer - Ends");
	}
	
	public String doAll() throws Exception {
		writeDebugLog("doAll - Starts");
		String status_OR_CertificateID = null;
		boolean flag = false;
		try {
			// A non-numeric status, such as error text, makes parseLong throw
			// NumberFormatException, which is logged and rethrown. A negative code like "-3" skips
			// the download and is returned unchanged.
			status_OR_CertificateID = generateAndSubmitForSigning();
			
			if(status_OR_CertificateID != null && Long.parseLong(status_OR_CertificateID) > 0) {
				
				flag = downloadCertificateAndRegister(status_OR_CertificateID);
				if(!flag) {
					// For example, ID "12345" becomes "CERTIFICATE_IS_NOT_READY[CERT_ID=12345]".
					// The caller can later pass the raw ID to downloadCertificateAndRegister to
					// finish the enrolment.
					status_OR_CertificateID = "CERTIFICATE_IS_NOT_READY[CERT_ID="+status_OR_CertificateID+"]"; 
				}
			}
			
		} catch(Exception  ex) {
			writeErrorLog("Exception in doAll :"+ex.getMessage(), ex);
			throw ex;
		}
		writeDebugLog("doAll - Ends");
		return status_OR_CertificateID;
	}
	
	
	/**
	 * Follows the same flow as doAll, but the final step adds the certificate to the OAuth server
	 * with addPublicKeyToOAuthServer instead of registering the client.
	 */
	public String generateCertificateAndAddToOAuth() throws Exception {
		writeDebugLog("generateCertificateAndAddToOAuth - Starts");
		String status_OR_CertificateID = null;
		boolean flag = false;
		try {
			status_OR_CertificateID = generateAndSubmitForSigning();
			
			if(status_OR_CertificateID != null && Long.parseLong(status_OR_CertificateID) > 0) {
				flag = downloadCertificateAndAddToOAuth(status_OR_CertificateID);
				if(!flag) {
					status_OR_CertificateID = "CERTIFICATE_IS_NOT_READY[CERT_ID="+status_OR_CertificateID+"]";
				}
			}
			
		} catch(Exception  ex) {
			writeErrorLog("Exception in generateCertificateAndAddToOAuth :"+ex.getMessage(), ex);
			throw ex;
		}
		writeDebugLog("generateCertificateAndAddToOAuth - Ends");
		return status_OR_CertificateID;
	}
	
	
	
	/**
	 * Generates the key store and CSR and submits the CSR to Comodo.
	 * 
	 * @return string the status_OR_CertificateID returned by Comodo
	 * @throws Exception
	 */
	public String generateAndSubmitForSigning() throws Exception {
		writeDebugLog("generateAndSubmitForSigning - Starts");
		String status_OR_CertificateID = null;
		try {			
			generatePrivateKeyStoreAndCSR();
				
			status_OR_CertificateID = submitCsrToComodo();
			writeDebugLog("CSR Submit Status / Certificate ID = "+status_OR_CertificateID);
			// A null status means the response had no return element, and a hyphen marks a
			// negative error code. Both are only logged here; the caller decides what to do with
			// the returned value.
			if(status_OR_CertificateID == null || status_OR_CertificateID.indexOf("-") >= 0 ) {
				writeErrorLog("CSR Submission failed..", null);
			}
			
		} catch(Exception  ex) {
			writeErrorLog("Exception in generateAndSubmitForSigning :"+ex.getMessage(), ex);
			throw ex;
		}
		writeDebugLog("generateAndSubmitForSigning - Ends");
		return status_OR_CertificateID;
	}
	
	/**
	 * Returns true or false after downloading and registering successfully
	 * 
	 * @param status_OR_CertificateID certificate ID. It is the return value of generateAndSubmitForSigning()
	 * @return boolean true is success else false
	 * @throws Exception
	 */
	public boolean downloadCertificateAndRegister(String status_OR_CertificateID) throws Exception {
		writeDebugLog("downloadCertificateAndRegister - Starts");
		// Must run before polling so that keyStoreFile names a key store that actually exists when
		// the signed reply is imported.
		useClientKeyStoreWhenNoNewOne();
		boolean flag = false;
		long iteration = 0;
		
		try {
			// Both settings are required; a missing or non-numeric value makes parseLong throw
			// before any polling starts.
			long checkIteration = Long.parseLong(prop.getProperty("getCollectStatus_CHECK_ITERATION"));
			long sleep = Long.parseLong(prop.getProperty("getCollectStatus_SLEEP_SECONDS"));
			
			// Each unsigned result sleeps twice and the loop allows iterations 0 through
			// checkIteration. With checkIteration 2 and sleep 10, there are at most three polls
			// and 60 seconds of sleep, plus httpPost's random delays. Only the exact status "1"
			// ends the loop early.
			do {
				Thread.sleep(1000 * sleep);
				String getCollectStatusResponse = getCSRStatus(status_OR_CertificateID);
				if("1".equalsIgnoreCase(getCollectStatusResponse) ) {
					flag = true;
					break;
				} else {
					writeDebugLog("Will re-try after "+ sleep +" seconds");
					Thread.sleep(1000 * sleep);
					iteration++;
				}
			} while(iteration <= checkIteration);
			
			if(flag) {
				// collectCert returns true only when the response carries statusCode 2. In that
				// case it writes the signed file and the renew properties file.
				flag = collectCert(status_OR_CertificateID);
				// PKCS12 stores skip both imports, so the certificate stays only in the file. For
				// JKS, ID "KPOS0123" with suffix ".corp.local" first imports under alias
				// "kpos0123.corp.local_crt", then under "kpos0123.corp.local". keytool treats the
				// second import as a certificate reply when that alias names the key entry.
				if(flag && !strStoreType.equalsIgnoreCase("PKCS12")) {
					writeDebugLog("Certificate has been downloded");
					importCertificateToKeyStore(keyStoreFile.getAbsolutePath(), clientID.toLowerCase()+strDomainSuffix.toLowerCase()+"_crt", keyStoreAndTrustStorePath+clientID+"_Signed_Public.cer", keyStorePass, strStoreType);
					try {
						importCertificateToKeyStore(keyStoreFile.getAbsolutePath(), clientID.toLowerCase()+strDomainSuffix.toLowerCase(), keyStoreAndTrustStorePath+clientID+"_Signed_Public.cer", keyStorePass, strStoreType);
					} catch(Exception ex) {
						writeDebugLog("WARNING:- Certificate Reply was NOT added due to "+ex.getMessage());
					}
				}
				if(flag) {
				// The chain is reversed before registering because the registration payload takes
				// only the first certificate in the file.
				reverseCertificateChain();
				// false prevents a re-export from the own key store, which would overwrite the
				// downloaded and reversed file.
				registerPublicKeyToOAuthServer(false);
				} else {
					writeErrorLog("Certificate hasn't been downloaded", null);
				}
			} else {
				writeErrorLog("Certificate is not yet approved", null);
			}
			
		} catch(Exception  ex) {
			writeErrorLog("Exception in downloadCertificateAndRegister :"+ex.getMessage(), ex);
			throw ex; 
		}
		writeDebugLog("downloadCertificateAndRegister - Ends");
		return flag;
	}
		
	
	/**
	 * Returns true or false after downloading and adding to OAuth successfully
	 * 
	 * @param status_OR_CertificateID certificate ID. It is the return value of generateAndSubmitForSigning()
	 * @return boolean true is success else false
	 * @throws Exception
	 */
	public boolean downloadCertificateAndAddToOAuth(String status_OR_CertificateID) throws Exception {
		writeDebugLog("downloadCertificateAndAddToOAuth - Starts");
		useClientKeyStoreWhenNoNewOne();
		boolean flag = false;
		long iteration = 0;
		
		try {
			long checkIteration = Long.parseLong(prop.getProperty("getCollectStatus_CHECK_ITERATION"));
			long sleep = Long.parseLong(prop.getProperty("getCollectStatus_SLEEP_SECONDS"));
			
			do {
				Thread.sleep(1000 * sleep);
				String getCollectStatusResponse = getCSRStatus(status_OR_CertificateID);
				if("1".equalsIgnoreCase(getCollectStatusResponse) ) {
					flag = true;
					break;
				} else {
					writeDebugLog("Will re-try after "+ sleep +" seconds");
					Thread.sleep(1000 * sleep);
					iteration++;
				}
			} while(iteration <= checkIteration);
			
			if(flag) {
				flag = collectCert(status_OR_CertificateID);
				if(flag && !strStoreType.equalsIgnoreCase("PKCS12")) {
					writeDebugLog("Certificate has been downloded");
					importCertificateToKeyStore(keyStoreFile.getAbsolutePath(), clientID.toLowerCase()+strDomainSuffix.toLowerCase()+"_crt", keyStoreAndTrustStorePath+clientID+"_Signed_Public.cer", keyStorePass, strStoreType);
					try {
						importCertificateToKeyStore(keyStoreFile.getAbsolutePath(), clientID.toLowerCase()+strDomainSuffix.toLowerCase(), keyStoreAndTrustStorePath+clientID+"_Signed_Public.cer", keyStorePass, strStoreType);
					} catch(Exception ex) {
						writeDebugLog("WARNING:- Certificate Reply was NOT added due to "+ex.getMessage());
					}
				}
				if(flag) {
					reverseCertificateChain();
					// With the own-keystore flag set, addPublicKeyToOAuthServer exports into the
					// same file and overwrites the reversed chain. It also exports when the file
					// is missing.
					addPublicKeyToOAuthServer();				
				} else {
					writeErrorLog("Certificate is hasn't been approved yet", null);
				}
			} else {
				writeErrorLog("Certificate is hasn't been approved yet", null);
			} 
			
		} catch(Exception  ex) {
			writeErrorLog("Exception in downloadCertificateAndAddToOAuth :"+ex.getMessage(), ex);
			throw ex; 
		}
		writeDebugLog("downloadCertificateAndRegister - Ends");
		return flag;
	}
	
	/**
	 * A download without a generated NEW_ keystore follows a first enrolment in two steps: the CSR
	 * came from the client's own keystore, so the reply is imported there and no swap happens.
	 */
	private void useClientKeyStoreWhenNoNewOne() throws Exception {
		// Points keyStoreFile back at the client key store and clears newKeyStoreFlag, so
		// updateOAuthSecurityConfig will not rename anything. It also updates the JVM key store
		// property to match.
		if(newKeyStoreFlag && !ownKeyStoreFlag && !keyStoreFile.exists()) {
			keyStoreFile = new File(keyStoreAndTrustStorePath+clientID+prop.getProperty("keyStore_SUFFIX"));
			newKeyStoreFlag = false;
			System.setProperty("javax.net.ssl.keyStore", keyStoreFile.getAbsolutePath());
			writeDebugLog("No NEW_ file was generated hence "+keyStoreFile.getAbsolutePath()+" takes the certificate");
		}
	}
	
	/**
	 * Updates the OAuth token config file
	 * This is called internally in registerPublicKeyToOAuthServer() and addPublicKeyToOAuthServer()
	 * 
	 * @throws Exception
	 */
	private void updateOAuthSecurityConfig() throws Exception {
		writeDebugLog("updateOAuthSecurityConfig - Starts");
		FileInputStream fis = null;
		FileOutputStream fos = null;
		Properties tokenConfig = new Properties();
		try {
			File tokenConfigFile = new File(prop.getProperty("oauth_TOKEN_CONFIG_FILE").trim());
			// A missing token config file is only logged, and the method returns without creating
			// it.
			if(!tokenConfigFile.exists()) {
				writeErrorLog(tokenConfigFile.getAbsolutePath()+" is not exists hence it will not be updated", null);
				return;
			}
			fis = new FileInputStream(prop.getProperty("oauth_TOKEN_CONFIG_FILE"));
			tokenConfig.load(fis);
			
			String keyStoreFileName = null;
			String tokenConfigFileName = null;
			// The location written is always the final client path, or the own key store, even
			// while the working file is NEW_, because the rename below moves NEW_ to that path.
			if(prop.getProperty("own_KEYSTORE_FLAG").equalsIgnoreCase("true") ) {
				keyStoreFileName = keyStoreAndTrustStorePath + prop.getProperty("own_KEYSTORE_FILE").trim();
			} else {
				keyStoreFileName = keyStoreAndTrustStorePath+clientID+prop.getProperty("keyStore_SUFFIX");
			}
			
			// Only these six keys are overwritten; any other keys loaded from the file are written
			// back unchanged.
			tokenConfig.setProperty("security.keystore.location",   keyStoreFileName);
			tokenConfig.setProperty("security.keystore.passwd", keyStorePass );
			tokenConfig.setProperty("security.privatekey.alias", strAlias);
			tokenConfig.setProperty("security.clientid", clientID);
			tokenConfig.setProperty("security.keystore.type", strStoreType);
			tokenConfig.setProperty("jws.signature.alg", strSignatureAlgorithm);
			
			tokenConfigFileName = prop.getProperty("oauth_TOKEN_CONFIG_FILE");
			
			// For example, "/opt/ks/KPOS0123.p12" becomes "/opt/ks/old_KPOS0123.p12", then
			// "/opt/ks/NEW_KPOS0123.p12" becomes "/opt/ks/KPOS0123.p12". The keyStoreFile field
			// still holds the NEW_ path afterwards.
			if(newKeyStoreFlag && !ownKeyStoreFlag && keyStoreFile.exists()) {
				File oldKeyStoreFile = new File(keyStoreAndTrustStorePath+clientID+prop.getProperty("keyStore_SUFFIX"));
				File backupKeyStoreFile = new File(keyStoreAndTrustStorePath+ "old_"+clientID+prop.getProperty("keyStore_SUFFIX"));
				
				writeDebugLog(oldKeyStoreFile.getAbsolutePath() +" is renamed to "+backupKeyStoreFile.getAbsolutePath());
				oldKeyStoreFile.renameTo(backupKeyStoreFile);
				
				writeDebugLog(keyStoreFile.getAbsolutePath() +" is renamed to "+(new File(keyStoreAndTrustStorePath+clientID+prop.getProperty("keyStore_SUFFIX"))).getAbsolutePath());
				keyStoreFile.renameTo( new File(keyStoreAndTrustStorePath+clientID+prop.getProperty("keyStore_SUFFIX"))  );
				writeDebugLog(tokenConfigFileName+" file has been created");
			}
			
			// Lines are written by hand in hashtable order, so comments and key order from the
			// original file are not kept. Backslashes are doubled so Properties.load reads Windows
			// paths back intact; "C:\ks\a.p12" is written as "C:\\ks\\a.p12".
			fos = new FileOutputStream(tokenConfigFileName);
			Enumeration enuKeys = tokenConfig.keys();
			String  key = "";
		    while (enuKeys.hasMoreElements()) {
		    	key = enuKeys.nextElement().toString();       
		    	fos.write((key+"="+tokenConfig.getProperty(key).replace("\\", "\\\\")+"\n").getBytes());
		    }
			
		} catch(Exception  ex) {
			writeErrorLog("Exception in updateOAuthSecurityConfig :"+ex.getMessage(), ex);
			throw ex;
		} finally {
			try {
				if(fos != null) {
					fos.close();
				}
			} catch(Exception ex) {
				writeErrorLog("Exception in finally :"+ex.getMessage(), ex);
			}	
			if(fis != null) {
				fis.close();
			}			
		}
		writeDebugLog("updateOAuthSecurityConfig - Ends");
	} 
	
	/**
	 * @param fileName
	 * @return String which is cleaned content from file.
	 * @throws Exception
	 */
	private String getFileContentForOAuthRegistration(String fileName) throws Exception {
		writeDebugLog("getFileContentForOAuthRegistration - Starts");
		StringBuffer certStr = new StringBuffer();
		BufferedReader bufferedReader = null;
		try
		{
			bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(keyStoreAndTrustStorePath+fileName))));
			String strOutLine = "";
			int count = 0;
			while ((strOutLine = bufferedReader.readLine()) != null) 
			{				
				if(strOutLine.indexOf("BEGIN CERTIFICATE") >=0 ) {
					count++;
				}
				
				// only the first certificate of the chain is kept
				if(count > 1) {
					break;
				}
				// Each line is followed by the two characters backslash and n, so the PEM text can
				// sit inside a JSON string literal. An empty file yields an empty string.
				certStr.append(strOutLine + "\\n");
			}
		}
		catch (Exception e)
		{
			writeErrorLog("Exception in getFileContentForOAuthRegistration :"+ e.getMessage(), e);
			throw e;
		}	
		finally
		{
			try
			{
				if (bufferedReader != null)
					bufferedReader.close();
				writeDebugLog(certStr.toString());
			}
			catch (Exception e)
			{
				writeErrorLog("Exception in finally :"+ e.getMessage(), e);
			}
		}
		writeDebugLog("getFileContentForOAuthRegistration -- Ends");
		return certStr.toString();
	}
	
	/**
	 * This method is getting the content from file without clean up
	 * 
	 * @param fileName file Name without parent path
	 * @return String Content of the file
	 * @throws Exception
	 */
	private String getFileContent(String fileName) throws Exception {
		writeDebugLog("getFileContent - Starts");
		StringBuffer csrStr = new StringBuffer();
		BufferedReader bufferedReader = null;
		try
		{
			bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(keyStoreAndTrustStorePath+fileName))));
			String strOutLine = "";
			while ((strOutLine = bufferedReader.readLine()) != null) 
			{
				// Lines are joined with no separator. The CSR therefore reaches the SOAP template
				// as a single line, with the header, body and footer run together.
				csrStr.append(strOutLine);
			}
		}
		catch (Exception e)
		{
			writeErrorLog("Exception in getCSRString :"+ e.getMessage(), e);
			throw e;
		}	
		finally
		{
			try
			{
				if (bufferedReader != null)
					bufferedReader.close();
				writeDebugLog(csrStr.toString());
			}
			catch (Exception e)
			{
				writeErrorLog("Exception in finally :"+ e.getMessage(), e);
			}
		}
		writeDebugLog("getFileContent -- Ends");
		return csrStr.toString();
	}
	
	
	/**
	 * @param command commnd string which is used in OS
	 * This will execute the passed OS commnd
	 * 
	 * @throws Exception
	 */
	private void executeOSCommand(String command) throws Exception 
	{
		writeDebugLog("executeOSCommand - Starts");
		BufferedReader bufferedReader = null;
		String strOutLine = null;		
		String lastOutLine = null;
		try {
			// passwords are masked before the command is logged
			writeDebugLog(command.replaceAll("(-storepass|-keypass|-new)(\\s+)\\S+", "$1$2****"));
				// Runtime.exec(String) splits the command on whitespace and does no quoting.
				// Paths, aliases and passwords must therefore contain no spaces, or they become
				// separate arguments.
				Process proc = Runtime.getRuntime().exec(command);				
				// Standard output is read only after the process exits; standard error is never
				// read. Only the last output line is kept for the error message.
				proc.waitFor();
				Thread.sleep(5 * 1000);				
				bufferedReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));				
				while ((strOutLine = bufferedReader.readLine()) != null) {
					lastOutLine = strOutLine;
					writeDebugLog(strOutLine);					
				}
												
				// The thrown message carries keytool's last output line. The catch blocks below
				// and importCertificateToKeyStore decide what to do by searching that text.
				if (proc.exitValue() != 0) {
					throw  new Exception("KEYTOOL_COMMAND_FAILED with "+lastOutLine);
				}					
										
		} catch(IOException ex) {
			// passwordChangeFlag is set first, so failures inside changePassword's own keytool
			// calls cannot start another change. The original command is then retried once. Own
			// key stores never take this path.
			if(!passwordChangeFlag && !ownKeyStoreFlag && (ex.getMessage().indexOf("Keystore was tampered") >= 0 || ex.getMessage().indexOf("password was incorrect") >= 0)) {
				passwordChangeFlag = true;
				changePassword();
				executeOSCommand(command);
			} else {
				throw ex;
			}
		} catch(Exception ex) {
			if(!passwordChangeFlag && !ownKeyStoreFlag && (ex.getMessage().indexOf("Keystore was tampered") >= 0 || ex.getMessage().indexOf("password was incorrect") >= 0)) {
				passwordChangeFlag = true;
				changePassword();
				executeOSCommand(command);
			} else if(ex.getMessage().indexOf("already exists") >= 0 && ex.getMessage().indexOf("Certificate not imported") >= 0) {
				writeDebugLog("Warrning:- "+ex.getMessage());
				throw ex;
			} else if(ex.getMessage().indexOf("Certificate reply and certificate in keystore are identical") >= 0) {
				writeDebugLog("Certificate reply and certificate in keystore are identical; hence error is ignored");
			} else {
				writeErrorLog("Exception in executeOSCommand :"+ex.getMessage(), ex);
				throw ex;
			}			
		} finally {
			try {
				if(bufferedReader != null) {
					bufferedReader.close();
				}
			} catch(Exception ex) {
				writeErrorLog("Exception in finally :"+ex.getMessage(), ex);
			} 
		}
		
		writeDebugLog("executeOSCommand - Ends");
	}
	
	
	/**
	 * @param ownKeyStore boolean value. Pass false if generating the KemyStore which has been created by this Client. Pass true for trying for own keystore.
	 * 
	 * @throws Exception
	 */
	private void generatePublicKey(boolean ownKeyStore) throws Exception
	{
		writeDebugLog("generatePublicKey - Starts");
		
		String command = null;
		try {		
			File publicCert = new File(keyStoreAndTrustStorePath+clientID+"_Signed_Public.cer");
		 	// Both branches export the certificate as PEM into the same file that the download
		 	// writes, which is the file the OAuth payloads read.
		 	if(!ownKeyStore) {
			// Step 2: Export Public Key			
				command = strKeytoolCmd + " -noprompt -export -keystore " +  	keyStoreFile.getAbsolutePath() +  " -alias " +   strAlias  + " -rfc -file " + publicCert.getAbsolutePath() + " -keypass " + keyStorePass + " -storepass " + keyStorePass;
			} else {
				// The own branch changes the shared alias, file and password fields. Later steps,
				// including the token config update, therefore use the own key store's values.
				strAlias = prop.getProperty("own_KEY_ALIAS").trim();
				keyStoreFile = new File(keyStoreAndTrustStorePath + prop.getProperty("own_KEYSTORE_FILE").trim());
				keyStorePass = prop.getProperty("own_KEYSTORE_PASSWORD").trim();
				command = strKeytoolCmd + " -noprompt -export -keystore " +  	keyStoreFile.getAbsolutePath() + " -storetype " + strStoreType +  " -alias " +   strAlias  + " -rfc -file " + publicCert.getAbsolutePath() + " -keypass " + keyStorePass + " -storepass " + keyStorePass;
			}
	
			executeOSCommand(command);
			writeDebugLog(publicCert.getAbsolutePath() + " has been created");
		}
		catch(Exception ex) {
			writeErrorLog("Exception in generatePublicKey :"+ex.getMessage(), ex);
			throw ex;
		}		
		writeDebugLog("generatePublicKey - Ends");
	}
	
	private void generatePrivateKeyStoreAndCSR() throws Exception {
		writeDebugLog("generatePrivateKeyStoreAndCSR - Starts");
				
		String command = null;
		try {
				
			// This deletes whatever keyStoreFile names, usually the NEW_ file when the client key
			// store existed. A configured own key store is never deleted here.
			if(keyStoreFile.exists() && !ownKeyStoreFlag) {
				writeDebugLog("New File - "+keyStoreFile.getAbsolutePath() +" was already exists hence the NEW file is deleted.");			
				keyStoreFile.delete();				
			}	
							
			// Step 1: Key Pair Generation			
			command = strKeytoolCmd + " -genkey -alias " + strAlias + " -keyalg RSA -keysize 2048 -sigalg "+strSignatureAlgorithm+" -validity " + validityDays.intValue() + " -keystore " + keyStoreFile.getAbsolutePath() + " -storetype "+strStoreType+" -dname CN=" + strAlias + " -storepass " + keyStorePass + " -keypass " + keyStorePass;

			keystoreFileGenerated = true;

			executeOSCommand(command);
			writeDebugLog("PrivateKey has been added to "+keyStoreFile.getAbsolutePath());
												
			// Only JKS key stores also receive the intermediates root certificate from the key
			// store directory.
			if(strStoreType.equalsIgnoreCase("JKS") ) {
			
				File intermediatesCert = new File(keyStoreAndTrustStorePath+"Comodo_Intermediates_Root.cer");
				importCertificateToKeyStore(keyStoreFile.getAbsolutePath(), "Comodo_Intermediates_Root", intermediatesCert.getAbsolutePath() , keyStorePass,  strStoreType);			
			}
			
			File certCSR = new File(keyStoreAndTrustStorePath+clientID+".csr");
			// Any older CSR is removed so the file that submitCsrToComodo reads comes from the key
			// pair generated just above.
			if(certCSR.exists()) {
				certCSR.delete();
			}
			
			// Step 3: Generate CSR					
			command = strKeytoolCmd + " -certreq -keyalg RSA -file " + certCSR.getAbsolutePath() + " -alias " + strAlias + " -keystore " + keyStoreFile.getAbsolutePath() + " -storepass " + keyStorePass + " -keypass " + keyStorePass + " -storetype "+strStoreType;
			executeOSCommand(command);
			writeDebugLog(certCSR.getAbsolutePath() + " has been created");
		} catch(Exception ex) {
			writeErrorLog("Exception in generatePrivateKeyStoreAndCSR :"+ex.getMessage(), ex);
			throw ex;
		}
		writeDebugLog("generatePrivateKeyStoreAndCSR - Ends");
	}
	
	/**
	 * Registers the https scheme in commons-httpclient's global Protocol registry, so the change
	 * affects every HttpClient in the JVM. httpPost calls it before each request while
	 * disable_DHCIPHER is true.
	 */
	private void setupDHCiperDisabledProtocol() throws MalformedURLException,	Exception {
		writeDebugLog("setupDHCiperDisabledProtocol - Starts");
	  Protocol myhttps =
	     new Protocol("https", new DHCipherDisabledSocketFactory(), 443);	 
	    Protocol.registerProtocol("https", myhttps);
	    writeDebugLog("setupDHCiperDisabledProtocol - Ends");
	}
	
	  // Registers https backed by EasySSLSocketFactory with the client key store and the Comodo trust store
	private void setupSSLHandshakeDisabledProtocol() throws MalformedURLException, Exception {
		writeDebugLog("setupSSLHandshakeDisabledProtocol - Starts");
	  Protocol authhttps =
	 		 new Protocol("https", new EasySSLSocketFactory(keyStoreFile.toURL(), strStoreType, keyStorePass, comodoTrustStoreFile.toURL(), trustStorePass), 443);
	    Protocol.registerProtocol("https", authhttps);
	    writeDebugLog("setupSSLHandshakeDisabledProtocol - Ends");
	}
	
	/**
	 * @param httpUrl String HTTP or HTTPS URL excluding the parameters
	 * @param httpPostParams String HTTP Post Parameter 
	 * @param contentType String contentType
	 * @param addHeaderName String HTTP header name
	 * @param addHeaderValue String HTTP header value
	 * @return String it returns the string format of the HTTP Response
	 */
	private String httpPost(String httpUrl, String httpPostParams, String contentType, String addHeaderName, String addHeaderValue ) throws Exception 
	{
		writeDebugLog("httpPost - Starts");
		PostMethod method = null;
		String response = null;		
		try {
			writeDebugLog("HTTP URL :"+httpUrl);
			writeDebugLog("ContentType :"+contentType);
			writeDebugLog("HeaderType :"+addHeaderName);
			writeDebugLog("HeaderValue :"+addHeaderValue);
			
			method = new PostMethod(httpUrl);
			// The body is always sent as UTF-8, whatever charset the contentType names.
			method.setRequestEntity(new StringRequestEntity(httpPostParams, contentType, "UTF-8"));
			
			// A header is added only when both name and value are given. The SOAP calls pass
			// SOAPAction, and the OAuth calls pass none.
			if(addHeaderName != null && addHeaderValue != null) {
				method.setRequestHeader(addHeaderName, addHeaderValue);
			}
			
			writeDebugLog("Adding delay before making HTTP call - Starts");
			// nextInt(20) returns 0 to 19, so every request, including each status poll, waits 1
			// to 20 seconds first.
			Thread.sleep( (1+randomGenerator.nextInt(20)) * 1000 );
			writeDebugLog("Adding delay before making HTTP call - Ends");
			
			if(disable_DHCIPHER) {
				writeDebugLog("Customizing DHCipherDisabledSocketFactory");
				setupDHCiperDisabledProtocol();			
			} else {
				writeDebugLog("Going wiht default CipherSocketFactory");
			}
			
			// A new client is built for every call and kept in the field. Proxy settings come from
			// the constructor.
			httpClient = new HttpClient();
			
			if(httpsProxyHost != null & httpsProxyPort != null) {				
				httpClient.getHostConfiguration().setProxy(httpsProxyHost, httpsProxyPort);
			}
			
			// The HTTP status code is not examined; callers decide the outcome from the body
			// alone.
			httpClient.executeMethod(method);
			
			response = method.getResponseBodyAsString();
			writeDebugLog("Response = "+response);
						
		} catch(Exception ex) {
			writeErrorLog("Exception :"+ex.getMessage(), ex);
			throw ex;
		} finally {
			try {
				if(method != null) {
					// Runs in the finally block so the connection is released on both success and
					// failure.
					method.releaseConnection();
				}
			} catch(Exception ex) {
				writeErrorLog("Exception in finally :"+ex.getMessage(), ex);
			}	
		}
		writeDebugLog("httpPost - Ends");
		return response;
	}
	
	/**
	 * Sends the CSR to Comodo along with other required information like Commom Name( which is subdomain+suffix ).
	 * 
	 * @return String certificate ID / return status which is needed for further process 
	 * @throws Exception
	 */
	private String submitCsrToComodo() throws Exception
	{
		writeDebugLog("submitCsrToComodo - Starts");
		String status = null;
		try {
			MessageFormat mfmt = new MessageFormat(prop.getProperty("enroll_SOAP_REQUEST"));
			// The placeholders {0} to {8} take, in order: login URI, login, password, organisation
			// ID, secret key, CSR text, key store password, alias, and alias plus " Certificate".
			Object[] arguments = {prop.getProperty("comodo_CUSTOMER_LOGIN_URI"),prop.getProperty("comodo_LOGIN"), prop.getProperty("comodo_PASSWORD"), prop.getProperty("comodo_ORG_ID"), prop.getProperty("comodo_SECRET_KEY"), getFileContent(clientID+".csr"), keyStorePass, strAlias, strAlias + " Certificate"};
			
			String req = mfmt.format(arguments);
			
			String resp = httpPost(prop.getProperty("enroll_URL"), req, "text/xml", "SOAPAction", prop.getProperty("enroll_SOAP_ACTION"));
			
			// A body containing "<return>12345</return>" yields "12345". A body with no return
			// element leaves the status null.
			if(resp.indexOf("<return>") >= 0) {
				status = resp.substring(resp.indexOf("<return>")+"<return>".length(), resp.indexOf("</return>"));
			}
			writeDebugLog("CSR Status"+status);
		
		} catch(Exception ex) {
			writeErrorLog("Exception in submitCsrToComodo:"+ex.getMessage(), ex);
			throw ex;
		}
		writeDebugLog("submitCsrToComodo - Ends");
		return status;
	}
	
	
	/**
	 * This method will ask comodo for the certificate signing status. "1" means it has been signed.
	 * 
	 * @param status_OR_CertificateID certificate ID. The value is the return status by generateAndSubmitForSigning()
	 * @return String the status returned by Comodo, or null if the response has no return value
	 * @throws Exception
	 */
	final String getCSRStatus(String status_OR_CertificateID) throws Exception
	{
		writeDebugLog("getCSRStatus - Starts");
		String status = null;
		try {
			MessageFormat mfmt = new MessageFormat(prop.getProperty("getCollectStatus_SOAP_REQUEST"));
			Object[] arguments = {prop.getProperty("comodo_CUSTOMER_LOGIN_URI"),prop.getProperty("comodo_LOGIN"), prop.getProperty("comodo_PASSWORD"), status_OR_CertificateID};
			
			String resp = httpPost(prop.getProperty("getCollectStatus_URL"), mfmt.format(arguments), "text/xml", "SOAPAction", prop.getProperty("getCollectStatus_SOAP_ACTION"));
			
			// The same extraction as in submitCsrToComodo applies. Callers treat only "1" as
			// signed, and a null or any other value means not yet.
			if(resp.indexOf("<return>") >= 0) {
				status = resp.substring(resp.indexOf("<return>")+"<return>".length(), resp.indexOf("</return>"));
				
				writeDebugLog("Status = "+status);
			}
		
		} catch(Exception ex) {
			writeErrorLog("Exception in getCSRStatus:"+ex.getMessage(), ex);
			throw ex;
		}
		writeDebugLog("getCSRStatus - Ends");
		return status;
	}
	
	/**
	 * Create the renew.properties using the renew status_OR_CertificateID and its passowrd
	 * 
	 * @param status_OR_CertificateID COmodo certificate ID
	 * @throws Exception
	 */
	private void createRenewalIdPropertyFile(String status_OR_CertificateID) throws Exception {
		writeDebugLog("createRenewalIdPropertyFile - Ends");
		FileOutputStream fos = null;
		try {
			// The file is overwritten on each call. certID is written only when the ID is
			// non-null, and the password line always holds the value derived from the client ID,
			// not the configured password.
			fos = new FileOutputStream(new File(keyStoreAndTrustStorePath+clientID+"_renew.properties"));
			if(status_OR_CertificateID != null) {
				fos.write(("certID="+status_OR_CertificateID+"\n").getBytes());
			}
			fos.write(("renewID="+strRenewalID+"\n").getBytes());			
			fos.write(("password="+new String(Base64.encodeBase64(clientID.substring(0,6).getBytes()))).getBytes());			
		} catch(Exception ex) {
			writeErrorLog("Exception in createRenewalIdPropertyFile:"+ex.getMessage(), ex);
			throw ex;
		} finally {
			try {
				if(fos != null) {
					fos.close();
				}
			} catch(Exception ex) {
				writeErrorLog("Exception in finally :"+ex.getMessage(), ex);
			}
		}
		writeDebugLog("createRenewalIdPropertyFile - Ends");
	}
	
	/**
	 * Downloads the Certificate for the given status_OR_CertificateID. 
	 * 
	 * @param status_OR_CertificateID At this stage, it is Certificate ID. Certificate ID is obtained from generateAndSubmitForSigning()
	 * @throws Exception
	 */
	private boolean collectCert(String status_OR_CertificateID) throws Exception
	{
		writeDebugLog("collectCert - Starts");
		FileOutputStream fos = null;
		boolean flag = false;
		String certStr = "";
		try {
			MessageFormat mfmt = new MessageFormat(prop.getProperty("collectCert_SOAP_REQUEST"));
			Object[] arguments = {prop.getProperty("comodo_CUSTOMER_LOGIN_URI"),prop.getProperty("comodo_LOGIN"), prop.getProperty("comodo_PASSWORD"), status_OR_CertificateID};
			
			String resp = httpPost(prop.getProperty("collectCert_URL"), mfmt.format(arguments), "text/xml", "SOAPAction", prop.getProperty("collectCert_SOAP_ACTION"));
			
			// Only a response containing statusCode 2 counts as ready; any other response returns
			// false without writing files.
			if(resp.indexOf("<statusCode>2</statusCode>") >= 0) {
				flag = true;
			}
			
			if(flag) {
				// The certificate element's text plus a trailing newline becomes the signed file.
				// The renewID element is read from the same response and is later written to the
				// renew file.
				certStr = resp.substring(resp.indexOf("<certificate>")+"<certificate>".length(), resp.indexOf("</certificate>"))+"\n";
				writeDebugLog("Certificate\n"+certStr);
				
				strRenewalID = resp.substring(resp.indexOf("<renewID>")+"<renewID>".length(), resp.indexOf("</renewID>"));
				writeDebugLog("RenewID :"+strRenewalID);
				
				fos = new FileOutputStream(new File(keyStoreAndTrustStorePath+clientID+"_Signed_Public.cer"));
				fos.write(certStr.getBytes());
				// The renew file is written only after the certificate has been written to the
				// stream.
				createRenewalIdPropertyFile(status_OR_CertificateID);
			}
			
		} catch(Exception ex) {
			writeErrorLog("Exception in collectCert:"+ex.getMessage(), ex);
			throw ex;
		} finally {
			try {
				if(fos != null) {
					fos.close();
				}
			} catch(Exception ex) {
				writeErrorLog("Exception in finally :"+ex.getMessage(), ex);
			}
		}
		writeDebugLog("collectCert - Ends");
		return flag;
	}
	
	
	/**
	 * Reverses the Certificte chain within a file
	 * 
	 * @throws Exception
	 */
	private void reverseCertificateChain() throws Exception {
		writeDebugLog("reverseCertificateChain - Starts");
		StringBuffer currentCertChainBlock = new StringBuffer();
		BufferedReader bufferedReader = null;		
		FileOutputStream fos = null;
		StringBuffer reversedChain = new StringBuffer();
		
		try
		{
			bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(keyStoreAndTrustStorePath+clientID+"_Signed_Public.cer"))));
			String strInLine = "";
			int certCount = 0;
			
			boolean flag = false;			
			
			// Each BEGIN line after the first closes the block before it and prepends that block
			// to the result. Lines before the first BEGIN stay with the first block. A file
			// holding A, B, C ends up as C, B, A.
			while ((strInLine = bufferedReader.readLine()) != null) 
			{
				if(strInLine.indexOf("BEGIN CERTIFICATE") >= 0) {
					certCount++;					
					
					if(certCount > 1) {						
						
						if(currentCertChainBlock != null && currentCertChainBlock.length() > 0) {
							reversedChain = reversedChain.insert(0, currentCertChainBlock.toString());
							flag = true;
						}
						
						currentCertChainBlock = new StringBuffer();
					}
				}
				
				currentCertChainBlock.append(strInLine + "\n");
				flag = false;
			}
			
			// The flag is reset after every appended line, so the final block is always prepended
			// when the file has any lines. An empty file produces an empty result.
			if(flag == false) {
				if(currentCertChainBlock != null && currentCertChainBlock.length() > 0) {
					reversedChain = reversedChain.insert(0, currentCertChainBlock.toString());
				}
			}
						
		} catch(Exception ex) {
			writeErrorLog("Exception in reverseCertificateChain :"+ex.getMessage(), ex);
			throw ex;
		} finally {
			try
			{
				if (bufferedReader != null)
					bufferedReader.close();
			}
			catch (Exception e)
			{
				writeErrorLog("Exception in finally :"+ e.getMessage(), e);
			}
		}
		
		// The file is rewritten only after reading has finished. If reading throws, the method
		// exits before this point and the file is left as it was.
		fos = new FileOutputStream(new File(keyStoreAndTrustStorePath+clientID+"_Signed_Public.cer"));
		try {
			fos.write(reversedChain.toString().getBytes());
		} catch(Exception ex) {
			writeErrorLog("Exception in reverseCertificateChain :"+ex.getMessage(), ex);
			throw ex;
		} finally {
			try {
				if(fos != null) {
					fos.close();
				}
			} catch(Exception ex) {
				writeErrorLog("Exception in finally :"+ex.getMessage(), ex);
			}
		}
			
		writeDebugLog("reverseCertificateChain -- Ends");
	}
	
	/**
	 * RenewalID is used for renewing the certificate.
	 * It is read from the renew properties file written by createRenewalIdPropertyFile().
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	private void initRenewalID() throws Exception {	
		writeDebugLog("initRenewalID - Starts");		
		FileInputStream fis = null;
		Properties renewProperties = new Properties();
		try {
			File renewFile = new File(keyStoreAndTrustStorePath+clientID+"_renew.properties");
			
			// A missing renew file throws. A file without a renewID key leaves strRenewalID null.
			if(!renewFile.exists()) {
				throw new Exception(renewFile.getAbsolutePath()+" is not exists hence renewwal will NOT be done");
			}
			
			fis = new FileInputStream(renewFile);
			renewProperties.load(fis);
			strRenewalID = renewProperties.getProperty("renewID");
			
			
		} catch(Exception  ex) {
			writeErrorLog("Exception in initRenewalID :"+ex.getMessage(), ex);
			throw ex;
		} finally {
			try {
				if(fis != null) {
					fis.close();
				}
			} catch(Exception ex) {
				writeErrorLog("Exception in finally :"+ex.getMessage(), ex);
			}	
		}
		
		writeDebugLog("initRenewalID - Ends");
	}
	
	
	/**
	 * Changes the key store and key passwords from the clientID to the derived key store password.
	 * Called when keytool reports a tampered keystore or an incorrect password.
	 * 
	 * @throws Exception
	 */
	private void changePassword() throws Exception {
		writeDebugLog("changePassword - Starts");
		try{
			// Step 1: change the key store password
			String command = strKeytoolCmd + " -noprompt -storepasswd -new " + keyStorePass + " -keystore " +  keyStoreFile.getAbsolutePath() + "  -storepass " + clientID; 			
			executeOSCommand(command);
			
			// Step 2: change the key password
			command = strKeytoolCmd + " -noprompt -keypasswd -alias " + strAlias + " -keypass " + clientID + " -new " + keyStorePass + " -keystore " +  		keyStoreFile.getAbsolutePath()  + " -storepass " + keyStorePass;					
			executeOSCommand(command);
						
		} catch(Exception ex) {
			writeErrorLog("Exception in changePassword :"+ex.getMessage(), ex);
			throw ex;
		}
		writeDebugLog("changePassword - Ends");
	}
	
	/**
	 * @param keystorePath String keystorePath
	 * @param alias String alias
	 * @param certFilePath String certFilePath
	 * @param password String password
	 * @param storeType
	 * @throws Exception
	 */
	private void importCertificateToKeyStore(String keystorePath, String alias, String certFilePath, String password, String storeType) throws Exception {
		writeDebugLog("importCertificateToKeyStore - Starts");		
		
		try {
			X509Certificate x;
			// With no alias, the alias is taken from the subject DN between index 3 and the first
			// comma. For example, "CN=Example Root, O=Org" gives "Example Root".
			if(alias == null || (alias != null && alias.length() == 0)  ) {
				FileInputStream fis = new FileInputStream(certFilePath);
				x=(X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(fis);
				alias = x.getSubjectDN().getName().substring(3,x.getSubjectDN().getName().indexOf(","));
				
			}
			
			String deleteCommand = strKeytoolCmd + " -delete -noprompt -alias " + alias + " -keystore " + keystorePath + " -keypass " + password + " -storepass " + password + " -storetype "+ storeType;					
			String importCommand = strKeytoolCmd + " -import -noprompt -alias " + alias + " -trustcacerts -file " + certFilePath + " -keystore " + keystorePath + " -keypass " + password + " -storepass " + password + " -storetype "+ storeType;
			// The import is tried first. An existing alias leads to a delete and a second import,
			// both of which may throw. An identical reply is ignored. Any other failure is only
			// logged, and the method returns normally.
			try {
				executeOSCommand(importCommand);			
			} catch(Exception ex1) {		
				if(ex1.getMessage().indexOf("already exists") >= 0 && ex1.getMessage().indexOf("Certificate not imported") >= 0) {
					writeDebugLog("importCertificateToKeyStore Failed due to existing alias hence we will replace");
					executeOSCommand(deleteCommand);
					executeOSCommand(importCommand);
				} else if(ex1.getMessage().indexOf("Certificate reply and certificate in keystore are identical") >= 0) {
					writeDebugLog("Certificate reply and certificate in keystore are identical; hence error is ignored");
				}else {
					writeErrorLog("importCertificateToKeyStore Failed", ex1);
				}
			}
			
		} catch(Exception ex) {
			writeErrorLog("Exception in importCertificateToKeyStore :"+ex.getMessage(), ex);
			throw ex;
		}
		writeDebugLog("importCertificateToKeyStore - Ends");
	}
	
	
	/**
	 * @param message String debug message which will go to the log file
	 * @throws Exception
	 */
	private void writeDebugLog(String message) throws Exception {
		// Messages go both to the log4j debug level and to standard output, so console output
		// appears whatever log level is set.
		LOGGER.debug(message);
		System.out.println(message);
	}

	/**
	 * @param message String error message which will go to the log file
	 * @throws Exception
	 */
	private void writeErrorLog(String message, Exception ex) throws Exception {
		// The stack trace is printed to standard error in addition to being logged through log4j
		// when an exception is given.
		if(ex != null) {
			LOGGER.error(message, ex);
			System.err.println(message);
			ex.printStackTrace();
		} else {
			LOGGER.error(message);
			System.err.println(message);
		}				
	}	
}
