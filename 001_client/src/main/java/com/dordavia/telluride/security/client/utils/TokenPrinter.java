/*
 * Command-line entry point that prints the token from TokenManager.retrieveAccessToken to standard
 * output, letting any exception propagate.
 */
package com.dordavia.telluride.security.client.utils;

import com.dordavia.telluride.security.client.TokenManager;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class TokenPrinter {
	public static void main(String[] args) throws IOException,
			GeneralSecurityException {
		System.out.println(TokenManager.retrieveAccessToken());
	}
}
