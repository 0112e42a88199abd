package com.talvira.vehiclepurifier.entity;

/**
 * The phone and password of the last registration, kept in memory to prefill the login form.
 */
public class UserEntity {
	private static final UserEntity instance = new UserEntity();
	private String username;
	private String userpassword;

	public static UserEntity getInstance() {
		return instance;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUserpassword() {
		return userpassword;
	}

	public void setUserpassword(String userpassword) {
		this.userpassword = userpassword;
	}
}
