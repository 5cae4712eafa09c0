package com.zendavio.iwla.session;

/**
 * Credentials sent as Basic authentication with every request.
 */
public class Login {

	private String username;
	private String password;

	public Login(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
