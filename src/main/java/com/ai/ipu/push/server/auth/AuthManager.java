/*
 * Holds one authenticator for the whole process, a ConfigAuthenticator that checks passwords
 * against the settings.
 */
package com.ai.ipu.push.server.auth;

import com.ai.ipu.push.server.auth.impl.ConfigAuthenticator;

public class AuthManager {

	private static final IAuthenticator authenticator = new ConfigAuthenticator();

	public static IAuthenticator getAuthenticator() {
		return authenticator;
	}
}
