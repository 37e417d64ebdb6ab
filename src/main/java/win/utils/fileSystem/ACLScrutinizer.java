/*
 * Contract for gathering the names of files to check, then getting one FilePermissions result for
 * each of them.
 */
package win.utils.fileSystem;

import any.common.CollectorException;

import java.util.Collection;

/**
 * Analyzes the ACL of files and produces a FilePermissions object per file.
 */
public interface ACLScrutinizer
{
	public void forFile(String abs_file_name);

	public void forFiles(Collection absolute_file_names);

	/**
	 * Return:
	 * 		Collection of the FilePermissions objects per file
	 */
	public Collection scrutinizeACL() throws CollectorException;
}
