/*
 * Holds a notification message and its URL, both empty strings by default.
 */
package com.sydalia.www.Classes;

public class UserNotification {
	public String Message="";
	public String URL="";
}
