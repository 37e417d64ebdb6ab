/*
 * Maps permission names to values for one user entry; values set from a comma-separated list are
 * stored as Strings.
 */
package win.utils.fileSystem;

import java.util.HashMap;
import java.util.List;

/**
 * Permissions of one user, by permission name.
 */
public class GenericFP
{
	private HashMap permissions = new HashMap();

	public void setPermission(String name, Object value)
	{
		permissions.put(name, value);
	}

	/**
	 * Sets the comma-separated values in the order of the names.
	 *
	 * Throws:
	 * 		IllegalArgumentException when there are fewer values than names
	 */
	public void setPermission(List names, String values)
	{
		// split drops trailing empty strings, so "1,," yields one value and throws for two names.
		// Extra values are ignored: names [A, B] with "1,0,1" store A=1 and B=0.
		String[] value_list = values.split(",");
		if (value_list.length < names.size())
		{
			throw new IllegalArgumentException(names.size() + " values expected: " + values);
		}
		for (int i = 0; i < names.size(); i++)
		{
			permissions.put(names.get(i), value_list[i]);
		}
	}

	public boolean isPresent(String name)
	{
		return permissions.containsKey(name);
	}

	/**
	 * Returns a new object that keeps only the given permissions.
	 */
	public GenericFP cloneAndSave(Object[] names)
	{
		GenericFP copy = new GenericFP();
		for (int i = 0; i < names.length; i++)
		{
			// Names the source lacks are left out rather than stored as null, so isPresent stays
			// false for them on the copy; the value objects are shared, not copied.
			if (permissions.containsKey(names[i]))
			{
				copy.permissions.put(names[i], permissions.get(names[i]));
			}
		}
		return copy;
	}

	public Object getPermission(String name)
	{
		// Returns null for a name that was never set.
		return permissions.get(name);
	}
}
