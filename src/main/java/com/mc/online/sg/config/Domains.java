/*
 * Keeps three fixed host names in one shared static array.
 */
package com.mc.online.sg.config;

public class Domains {
	public static final String[] hosts = new String[]{"www.portal-alpha.example", "www.portal-beta.example", "www.portal-gamma.example"};
}
