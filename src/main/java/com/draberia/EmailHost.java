/*
 * Holds a mail host name, login id and password, set once in the constructor and read through
 * getters.
 */
package com.draberia;

public class EmailHost {
	String host;
	String id;
	String pwd;
	public EmailHost(String host, String id, String pwd) {
		super();
		this.host = host;
		this.id = id;
		this.pwd = pwd;
	}
	public String getHost() {
		return host;
	}
	public String getId() {
		return id;
	}
	public String getPwd() {
		return pwd;
	}
}
