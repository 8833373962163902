package com.sun.web.console.config;

import org.apache.commons.codec.digest.Crypt;

/**
 * Hashes a password the way the manager webapp password file stores it.
 */

public class ConsoleConfigModule51
{
    /**
     * Returns the crypt(3) string of pswd, salted with the salt that hash
     * carries (two-character traditional, or $1$, $5$ or $6$), so it
     * equals hash exactly when pswd is right. A hash that carries no valid
     * salt throws.
     */
    public String
    get51Format(String hash, String pswd)
    {
	return Crypt.crypt(pswd, hash);
    }
}
