/*
 * Stand-in for the collector runtime's message formatter; the runtime can't be had here.
 */
package com.ibm.jac.utils;

import java.text.MessageFormat;
import java.util.Locale;

public class FixMessageFormat extends MessageFormat
{
	public FixMessageFormat(String pattern, Locale locale)
	{
		super(pattern, locale);
	}
}
