/*
 * Holds a fixed snapshot of the reader's login state: every field is final, is set once by the
 * constructor and has only a getter.
 */
package com.maven.mavenflip.model;

/** The logged-in reader as the app keeps it (MavenFlipApp.saveLoginUser). */
public class LoginUser {
	/**
	 * Nothing ties logged to the other fields, so a value with logged false can still carry a user
	 * and a token.
	 */
	private final boolean logged;
	private final String user, token, email, name, tipo;

	public LoginUser(boolean logged, String user, String token, String email, String name, String tipo) {
		this.logged = logged;
		this.user = user;
		this.token = token;
		this.email = email;
		this.name = name;
		this.tipo = tipo;
	}

	public boolean isLogged() { return logged; }
	public String getUser() { return user; }
	public String getToken() { return token; }
	public String getEmail() { return email; }
	public String getName() { return name; }
	public String getTipo() { return tipo; }
}
