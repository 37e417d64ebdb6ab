/*
 * Stand-in for the collector runtime's result table; the runtime can't be had here.
 */
package com.ibm.jac;

import java.util.Vector;

public class Message
{
	private String table;

	/** the header String[] first, then one Object[] a row */
	private Vector dataVector;

	public Message(String table, Vector dataVector)
	{
		this.table = table;
		this.dataVector = dataVector;
	}

	public String getTable()
	{
		return table;
	}

	public Vector getDataVector()
	{
		return dataVector;
	}
}
