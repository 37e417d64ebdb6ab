/*
 * Stand-in for the collector runtime's base class of a collector; the runtime can't be had here.
 * A concrete collector supplies its parameters, OSes and release number.
 */
package com.ibm.jac;

import com.ibm.jac.utils.JL;
import com.ibm.log.Level;

import java.util.Vector;

public abstract class Collector implements CollectorV2
{
	/**
	 * The last letter of a message key names its level: E error, W warning, I info.
	 */
	public static Level mapLevel(String messageKey, Level dflt)
	{
		switch (messageKey.charAt(messageKey.length() - 1))
		{
		case 'E':
			return Level.ERROR;
		case 'W':
			return Level.WARN;
		case 'I':
			return Level.INFO;
		default:
			return dflt;
		}
	}

	/**
	 * Writes an already formatted catalog message to the runtime's log.
	 */
	public void logMessage(String key, String bundle, String text, Object[] params)
	{
		JL.text(mapLevel(key, Level.ERROR), getClass(), null, key + " " + text, params);
	}

	public abstract Vector getParameters();

	public abstract Vector getParameterValues(String name);

	public abstract String[] getCompatibleOS();

	public abstract String getReleaseNumber();
}
