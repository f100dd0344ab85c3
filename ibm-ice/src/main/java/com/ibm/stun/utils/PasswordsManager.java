/*
 * Supplies long-term and short-term passwords by username for message parsing.
 */
package com.ibm.stun.utils;

public interface PasswordsManager {
	String getLongTermPassword(String username);
	String getShortTermPassword(String username);
}
