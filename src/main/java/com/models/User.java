package com.models;

/**
 * One row of a list: userName is the text shown, iconUrl the path of the file or folder.
 */
public class User {
	private String userName;
	private String iconUrl;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
}
