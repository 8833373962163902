/*
 * Principal that names a user of the manager webapp. The login modules add it on commit and strip
 * it by type on logout. Equality and hashing rest only on the user name, and null is allowed.
 */
package com.sun.web.console.config.tomcat;

import java.io.Serializable;
import java.security.Principal;

/**
 * Provide a principal which describes a user
 * of the manager webapp.
 */

public class ManagerUserPrincipal
    implements Principal, Serializable
{
    private String username;


    public ManagerUserPrincipal()
        { this.username = null; }

    public ManagerUserPrincipal(String userName)
        { this.username = userName; }

    public String getName()
	{ return this.username; }

    /**
     * A wrong type or null gives false; hash codes are compared before the names, so null equals
     * only null, and "" differs from null even though both hash to 0.
     */
    public boolean equals(Object otherPrincipal)
    {
	ManagerUserPrincipal op = null;
	try {
	    op = (ManagerUserPrincipal) otherPrincipal;
	} catch (Exception ex) { return false; }
	if ( op == null )
	    return false;

	boolean equal = false;

	int ohash = op.hashCode();
	if ( hashCode() == ohash ) {
	    String ouser = op.getName();
	    if ( ((username == null) && (ouser == null)) ||
		 ((username != null) && (ouser != null)) ) {
		if ( (username == null) ||
		     ((username != null) && username.equals(ouser)) ) {
		    equal = true;
		}
	    }
	}
	return equal;
    }

    public String toString()
    {
	// Printing a principal without a name gives "(null)".
	String name = username;
	if ( username == null )
	    name = "(null)";

	return name;
    }

    public int hashCode()
    {
	int result = 0;
	if ( username != null )
	    result += username.hashCode();
        return result;
    }
}
