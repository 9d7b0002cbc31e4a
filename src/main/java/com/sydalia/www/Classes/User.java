/*
 * Three boolean flags describing a user: found, has an email, email validated, all false by
 * default.
 */
package com.sydalia.www.Classes;

public class User {
	public boolean Found=false;
	public boolean EmailValidated=false;
	public boolean HasEmail=false;
}
