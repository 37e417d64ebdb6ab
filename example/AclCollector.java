/*
 * Builds an ACL report for a list of file paths and writes it to the log as one result table. main
 * turns the command-line arguments into the FILES parameter. collect() reads them back through
 * getParameterValues, hands them to a FilePermsACLScrutinizer and turns each FilePermissions it
 * returns into table rows. Each row is one user's GenericFP, read with the HEADER names as
 * permission keys, so HEADER fixes both the column order and the keys looked up. The finished
 * table goes out as a single FILE_ACL Message through the Logger that collect() creates first.
 */
import any.common.CollectorException;
import any.common.Logger;

import com.ibm.jac.Collector;
import com.ibm.jac.Message;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import win.utils.fileSystem.FilePermissions;
import win.utils.fileSystem.FilePermsACLScrutinizer;
import win.utils.fileSystem.GenericFP;

/**
 * Example collector: logs the ACL of the files named on its command line.
 * Its main does the collector runtime's part: it hands the FILES parameter in and runs it.
 */
public class AclCollector extends Collector
{
	/* the file's columns, then the GenericFP permissions of a user */
	private static final String[] HEADER = { "FILE", "ERROR_CODE", "USER_NAME", "PERMS_TYPE",
		"FILE_READ_DATA", "FILE_WRITE_DATA", "FILE_APPEND_DATA", "FILE_READ_EA", "FILE_WRITE_EA", "FILE_EXECUTE",
		"FILE_DELETE_CHILD", "FILE_READ_ATTRIBUTE", "FILE_WRITE_ATTRIBUTE", "DELETE", "READ_CONTROL", "WRITE_DAC",
		"WRITE_OWNER", "SYNCHRONIZE" };

	/**
	 * getParameterValues returns this same Vector for FILES, not a copy.
	 */
	private Vector files;

	public AclCollector(Vector files)
	{
		this.files = files;
	}

	public Vector getParameters()
	{
		return new Vector(Arrays.asList(new String[] { "FILES" }));
	}

	public Vector getParameterValues(String name)
	{
		// Any other name, including null, gives a new empty Vector rather than null; calling
		// equals on the literal keeps a null name from throwing.
		return "FILES".equals(name) ? files : new Vector();
	}

	public String[] getCompatibleOS()
	{
		return new String[] { "Windows" };
	}

	public String getReleaseNumber()
	{
		return "1.0";
	}

	public void collect() throws CollectorException
	{
		// built first, so that it is the instance the scrutinizer shares
		Logger log = new Logger(this);
		log.setAppendToStdout(true);
		log.logCollectorEntryInformation();

		FilePermsACLScrutinizer scrutinizer = new FilePermsACLScrutinizer(this);
		// Goes through getParameterValues rather than the field; here both give the same Vector.
		scrutinizer.forFiles(getParameterValues("FILES"));

		Vector table = new Vector();
		// The header array must be the table's first element: LoggerTest expects the log to print
		// the first entry as headers and the rest as rows.
		table.add(HEADER);
		for (Iterator results = scrutinizer.scrutinizeACL().iterator(); results.hasNext();) {
			FilePermissions file = (FilePermissions) results.next();
			// A file with a nonzero code gets an extra two-cell row, shorter than HEADER. The user
			// loop below still runs and is empty for a path that could not be read, as the
			// scrutinizer test shows for a missing file.
			if (file.error_code != 0)
				table.add(new Object[] { file.file_name, file.error_code });
			for (Iterator users = file.user_permissions.iterator(); users.hasNext();) {
				GenericFP user = (GenericFP) users.next();
				// Each user row fills all 18 HEADER cells; for example, a file with two users and
				// code 0 gives two rows, each starting with its name and 0.
				Object[] row = new Object[HEADER.length];
				row[0] = file.file_name;
				// This is the file's code, not a per-user one, so it is 0 on every user row of a
				// file read without error; the int is boxed to Integer.
				row[1] = file.error_code;
				// Starting at 2 looks up USER_NAME, PERMS_TYPE and the 14 permission names in the
				// GenericFP; a name the user lacks leaves null in that cell.
				for (int i = 2; i < HEADER.length; i++)
					row[i] = user.getPermission(HEADER[i]);
				table.add(row);
			}
		}
		// The table is logged once, after every file has been scrutinized.
		log.logResultMessages(new Message[] { new Message("FILE_ACL", table) });
	}

	public static void main(String[] args) throws CollectorException
	{
		// Each argument becomes one FILES value, in order.
		new AclCollector(new Vector(Arrays.asList(args))).collect();
	}
}
