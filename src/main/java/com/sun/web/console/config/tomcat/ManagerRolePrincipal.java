/*
 * Principal that names a role in the manager webapp. The login modules add it to a subject on
 * commit and remove it by type on logout. Equality and hashing depend only on the role name, and a
 * null name is allowed.
 */
package com.sun.web.console.config.tomcat;

import java.io.Serializable;
import java.security.Principal;

/**
 * Provide a principal which describes a user's 
 * role in the manager webapp.
 * The role type is left open ended.
 */

public class ManagerRolePrincipal
    implements Principal, Serializable
{
    private String rolename;


    public ManagerRolePrincipal()
        { this.rolename = null; }

    public ManagerRolePrincipal(String roleName)
        { this.rolename = roleName; }

    public String getName()
	{ return rolename; }

    /**
     * A failed cast or a null argument gives false; otherwise the hash codes are compared before
     * the names, so two null names are equal and a null name never equals a non-null one.
     */
    public boolean equals(Object otherPrincipal)
    {
	ManagerRolePrincipal op = null;
	try {
	    op = (ManagerRolePrincipal) otherPrincipal;
	} catch (Exception ex) { return false; }
	if ( op == null )
	    return false;

	boolean equal = false;

	int ohash = op.hashCode();
	if ( hashCode() == ohash ) {
	    String orole = op.getName();
	    if ( ((rolename == null) && (orole == null)) ||
		 ((rolename != null) && (orole != null)) ) {
		if ( (rolename == null) ||
		     ((rolename != null) && rolename.equals(orole)) ) {
		    equal = true;
		}
	    }
	}
	return equal;
    }

    public String toString()
    {
	// A missing name prints as "(null)" instead of the string "null".
	String name = rolename;
	if ( rolename == null )
	    name = "(null)";

	return name;
    }

    public int hashCode()
    {
	// A null name hashes to 0, the same as an empty name, but equals still tells the two apart.
	int result = 0;
	if ( rolename != null )
	    result += rolename.hashCode();
        return result;
    }
}
