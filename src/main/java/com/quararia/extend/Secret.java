/*
 * Lists five digest algorithm choices as plain enum constants.
 */
package com.quararia.extend;

public enum Secret {
	MD5, SHA1, SHA256, SHA384, SHA512;
}
