/*
 * Holds a reader of the news service with its id, token and profile fields. It is Serializable and
 * declares no serialVersionUID, so the runtime derives the serialized form's version from the
 * class shape, and changing the fields breaks reading copies written before the change.
 */
package com.maven.mavenflip.model;

import java.io.Serializable;

/** A reader of the news service (JSON of auth / authToken). */
public class User implements Serializable {
	private int id;
	/**
	 * Unlike the kiosk models, these strings have no default value and stay null until a setter is
	 * called.
	 */
	private String name, email, token, lastLogin, type, avatar, status;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getToken() { return token; }
	public void setToken(String token) { this.token = token; }
	public String getLastLogin() { return lastLogin; }
	public void setLastLogin(String lastLogin) { this.lastLogin = lastLogin; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getAvatar() { return avatar; }
	public void setAvatar(String avatar) { this.avatar = avatar; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
}
