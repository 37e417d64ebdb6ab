/*
 * Stand-in for the collector runtime's log levels; the runtime can't be had here.
 */
package com.ibm.log;

public enum Level
{
	DEBUG_MIN, DEBUG_MAX, INFO, WARN, ERROR, FATAL;

	public String getName()
	{
		return name();
	}
}
