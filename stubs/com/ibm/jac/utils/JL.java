/*
 * Stand-in for the collector runtime's log; the runtime can't be had here.
 * Each entry is one line on standard error, starting with the level's name.
 */
package com.ibm.jac.utils;

import com.ibm.log.Level;

import java.util.Locale;
import java.util.ResourceBundle;

public class JL
{
	public static void text(Level level, Object source, String method, String text, Object[] params)
	{
		System.err.println(level.getName() + "\t" + source + " " + method + " - " + text);
	}

	/**
	 * Logs the key's text from the bundle, formatted with params.
	 */
	public static void message(Level level, Class source, String method, String key, String bundle, Object[] params)
	{
		FixMessageFormat fmt = new FixMessageFormat(
			ResourceBundle.getBundle(bundle, Locale.getDefault()).getString(key), Locale.getDefault());
		text(level, source, method, key + " " + fmt.format(params), params);
	}
}
