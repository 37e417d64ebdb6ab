/*
 * Holds one file's ACL result: its name, a file-wide error code and one GenericFP per user entry,
 * filled by the scrutinizer and read through the public fields.
 */
package win.utils.fileSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * The ACL scrutiny result for one file: an error code, or
 * the list of GenericFP objects per user.
 */
public class FilePermissions
{
	public String file_name;

	/* error code reported for the whole file, 0 when none */
	public int error_code = 0;

	/**
	 * May stay empty when error_code is set, as for a path that does not exist.
	 */
	public List user_permissions = new ArrayList();

	public FilePermissions(String file_name)
	{
		this.file_name = file_name;
	}

	public void setErrorCode(int error_code)
	{
		this.error_code = error_code;
	}

	public void addUserPermissions(GenericFP user_perm)
	{
		user_permissions.add(user_perm);
	}
}
