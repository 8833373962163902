package com.sun.web.console.config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Runs an outside command, feeding it input lines and collecting
 * the lines it prints.
 */

public class ConsoleConfigExecProcess
{
    /**
     * Starts cmd with the environment envp (null keeps this process's),
     * writes each item of inlines as one line to its input and closes it,
     * adds each line it prints to outlines and returns its exit status.
     */
    public int
    exec(String[] cmd, ArrayList inlines, ArrayList outlines, String[] envp)
	throws Exception
    {
	Process proc = Runtime.getRuntime().exec(cmd, envp);

	PrintWriter pw = new PrintWriter(proc.getOutputStream());
	for (int i=0; i < inlines.size(); i++) {
	    pw.println(inlines.get(i));
	}
	pw.close();

	BufferedReader br = new BufferedReader(
		new InputStreamReader(proc.getInputStream()));
	String line = null;
	while ( (line = br.readLine()) != null ) {
	    outlines.add(line);
	}
	br.close();

	return proc.waitFor();
    }
}
