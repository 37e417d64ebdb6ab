package win.utils.fileSystem;

import any.common.CollectorException;
import any.common.Logger;
import any.common.ScriptRuntime;
import any.utils.DB2.StreamManager;

import com.ibm.jac.CollectorV2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * The class provides the implementation for the ACLScrutinizer interface.
 *
 * Custom implementation analyzes the ACL for the file and produces a list of
 * FilePermissions objects for this file.
 * The implementation uses the external FilePerms.exe utility that
 * perform actual data collection from the  system API.
 *
 * Before use one should call forFile or forFiles
 * for all files scrutiny should be applied to.
 */

public class FilePermsACLScrutinizer implements ACLScrutinizer
{

	private ArrayList files_to_process = new ArrayList();

	private static Logger log = Logger.getInstance();

	private CollectorV2 caller = null;

	private final String FILEPERMS_EXE = "FilePerms.exe";

	/* Possible output tags from the script FilePerms.exe */
	private static final String FILE_IND = "FILE:";
	private static final String USER_COUNT_IND = "USER_COUNT:";
	private static final String USER_IND = "USER:";
	private static final String PERMISSION_IND = "PERMISSION:";
	private static final String ERROR_IND = "ERROR:";
	private static final String EXPLICIT_ERROR_IND = "EXPLICIT_ERROR:";
	private static final String END_OF_PERMS = "END_OF_PERMS";

	/* ACL processing result modes */
	private static final int RET_MODE = 1;
	/* Warning modes */
	private static final int WARN_MEMERR = 2;
	private static final int WARN_NODACL = 3;
	private static final int WARN_INVALIDSID = 4;
	private static final int WARN_INVALIDACE = 5;
	private static final int WARN_NOUSERS = 7;
	/* Defined indexes have to match system call indexes in the script */
	/* Indexes of the system APIs done within EffectiveRightsFromAcl */
	private static final int API_EFFRIGHTS = 11;
	private static final String EFFRIGHTS = "GetEffectiveRightsFromAcl";
	private static final int API_ACL = 12;
	private static final String ACL = "GetAclInformation";
	private static final int API_ACE = 13;
	private static final String ACE = "GetAce";
	private static final int API_ACLOOKUP = 14;
	private static final String ACLOOKUP = "LookupAccount";
	private static final int API_SIDLOOKUP = 15;
	private static final String SIDLOOKUP = "LookupAccountSid";
	/* Indexes of the system APIs done within AclForDirInfo */
	private static final int API_FILESEC = 16;
	private static final String FILESEC = "GetFileSecurity";
	private static final int API_SECDESDACL = 17;
	private static final String SECDESDACL = "GetSecurityDescriptorDacl";
	/* Indexes of the system APIs done within ExplicitRightsFromAcl */
	private static final int API_EXPRIGHTS = 18;
	private static final String EXPRIGHTS = "GetExplicitRightsFromAcl";
	/* Indexes of the system APIs used both in EffectiveRightsFromAcl and ExplicitRightsFromAcl */
	private static final int API_BUILD_TRUSTEE = 19;
	private static final String BUILD_TRUSTEE = "BuildTrusteeWithSid";

	private static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";

	// max length of command line parameters
	private static final int MAX_PARAM_LEN = 4096;

	/* Defines the list of permissions that are returned by the script but not
	 * set yet to the object */
	private static final List inputTemplate = new ArrayList();

	/**
	 * Runs once at class load, so stdout appending is turned on as soon as the class is first
	 * used.
	 */
	static
	{
		// The whole list is handed to setPermission with the values of every PERMISSION line.
		inputTemplate.add("FILE_READ_DATA");
		inputTemplate.add("FILE_WRITE_DATA");
		inputTemplate.add("FILE_APPEND_DATA");
		inputTemplate.add("FILE_READ_EA");
		inputTemplate.add("FILE_WRITE_EA");
		inputTemplate.add("FILE_EXECUTE");
		inputTemplate.add("FILE_DELETE_CHILD");
		inputTemplate.add("FILE_READ_ATTRIBUTE");
		inputTemplate.add("FILE_WRITE_ATTRIBUTE");
		inputTemplate.add("DELETE");
		inputTemplate.add("READ_CONTROL");
		inputTemplate.add("WRITE_DAC");
		inputTemplate.add("WRITE_OWNER");
		inputTemplate.add("SYNCHRONIZE");
		log.setAppendToStdout(true);
	}

	/**
	 * Constructs the instance of the object. Before usage one
	 * has to reference the object for the files to be processed.
	 *
	 * Parameters:
	 *		caller - reference to any instance of the CollectorV2 object
	 *				 to allow communication with the server
	 */
	public FilePermsACLScrutinizer(CollectorV2 caller)
	{
		this.caller = caller;
	}

	public void forFile(String abs_file_name)
	{
		// The list is never cleared here, so each scrutinizeACL call processes every file added so
		// far.
		files_to_process.add(abs_file_name);
	}

	public void forFiles(Collection absolute_file_names)
	{
		files_to_process.addAll(absolute_file_names);
	}

	/**
	 * Fires off the ACL processing and collects the data into the
	 * list of FilePermissions objects.
	 *
	 * Return:
	 * 		Collection of the FilePermissions objects per file
	 */
	public Collection scrutinizeACL() throws CollectorException
	{
		// Each pass of the outer loop starts one FilePerms.exe run for a batch of names.
		ListIterator files = files_to_process.listIterator();
		ArrayList result = new ArrayList();

		// process all files while iterator provides file names
		while (files.hasNext()) {
			ScriptRuntime rt = new ScriptRuntime(FILEPERMS_EXE, caller);
			int totalLen = 0;
			String file_name = null;
			// File names are packed into one command line until their lengths reach MAX_PARAM_LEN;
			// each name counts one extra char for the separator. With names of 3000 and 1500
			// chars, the first uses 3001 and the second would make 4501, so it goes to the next
			// run.
			while (totalLen < MAX_PARAM_LEN && files.hasNext()) {
				file_name = (String) files.next();
				if ((totalLen + file_name.length()) > MAX_PARAM_LEN)
				{
					if (totalLen > 0)
						files.previous(); // no room, leave it for the next run
					break;
				}
				rt.addArgument(file_name);
				totalLen += file_name.length() + 1;
			}
			rt.start();

			// now run, processing script's standard output and error outputs
			Process process = rt.getProcess();
			// Both streams are decoded as UTF-16.
			StreamManager is_manager = new StreamManager(process.getInputStream(),
					"UTF-16", "STDOUT");
			StreamManager err_manager = new StreamManager(process.getErrorStream(),
					"UTF-16", "STDERR");
			// Both pipes are drained by their own threads before waiting on the process, so the
			// child cannot block on a full stdout or stderr pipe.
			is_manager.start();
			err_manager.start();
			rt.join();

			try
			{
				is_manager.join();
				err_manager.join();
			}
			catch (InterruptedException ex)
			{
				// On interruption, parsing still goes on with whatever lines were collected so
				// far.
				log.warn("InterruptedException on streams: " + ex.getMessage());
			}

			// process result on the files only if the script has returned zero
			if (rt.getExitValue() == 0)
			{
				ListIterator perm_lines = is_manager.getOutputLines().listIterator();
				while (perm_lines.hasNext())
				{
					String current_line = (String) perm_lines.next();
					// Blank lines between file sections are ignored; any other line outside a
					// section is reported and skipped.
					if (current_line.trim().equals("")) // skip empty lines
					{
						continue;
					}
					else
					{
						if (current_line.startsWith(FILE_IND))
						{ // return one step back to process file section
							// The FILE: line is pushed back so processFilePermissions starts on it
							// and can take the file name.
							perm_lines.previous();
							result.add(processFilePermissions(perm_lines));
						}
						else
						{
							log.warn("Can't find FILE: section - the " + current_line +
									" found instead, will be skipped.");
							log.message("HCVHC0018E", COMMON_MESSAGE_CATALOG,
									new Object[]{null, current_line});
						}
					}
				}

			}
		}

		return result;
	}

	/**
	 * Helper utility that parses the output lines returned by the FilePerms.exe
	 * script and constructs FilePermissions object from them.
	 * It is expected that the ListIterator provided as the argument
	 * contains file section of the FilePerms.exe output stream and stops
	 * to the next file section starts.
	 *
	 * Parameters:
	 * 		perm_lines - ListIterator containing a special structured lines
	 *				i.e. list starts with FILE: line and ends up with END_OF_PERMS line
	 * Return:
	 * 		FilePermissions object containing all information parsed form the output lines
	 */
	protected FilePermissions processFilePermissions(ListIterator perm_lines) throws CollectorException
	{
		FilePermissions perm_file = null;
		String user_name = null;
		GenericFP user_perm = null;
		String current_line = null;
		String current_user_line = null;

		try
		{
			/* We are waiting for next file start but will stop at
			 * the end of the file in any case */
			while (perm_file == null)
			{
				// Lines are skipped until a FILE: line with a name after the colon; a bare "FILE:"
				// is skipped too.
				current_line = (String) perm_lines.next();
				/* Check that next line is a correct file line */
				if (current_line.startsWith(FILE_IND) && current_line.length() > FILE_IND.length())
				{
					/* correct file line encountered */
					perm_file = new FilePermissions(current_line.substring(current_line.indexOf(":") + 1));
				}
				else
				{
					log.warn("Can't find correct FILE: line - the " + current_line + " found instead, will be skipped.");
				}
			}

			/* We are reading the lines till the end of the output tail that
			 * indexes the end of the file section */
			while (true)
			{
				current_user_line = (String) perm_lines.next();
				// In case of user start line
				if (current_user_line.startsWith(USER_IND) && current_user_line.length() > USER_IND.length())
				{
					// we have to add user object to the file perms object if it is not null
					if (user_perm != null)
					{
						perm_file.addUserPermissions(user_perm);
					}
					/* start the processing of the logical permissions section from
					 * a new object */
					user_name = current_user_line.substring(current_user_line.indexOf(":") + 1);
					user_perm = new GenericFP();
					user_perm.setPermission("USER_NAME", user_name);
				}
				/* In case of the permissions line */
				else if (current_user_line.startsWith(PERMISSION_IND) && current_user_line.length() > PERMISSION_IND.length())
				{
					StringTokenizer permTokenizer = new StringTokenizer(current_user_line, ":");
					try
					{
						permTokenizer.nextToken();
						// Check whether the previous user line was present
						if (user_perm == null)
						{
							log.warn("Out of order permissions line: " + current_user_line + " no user");
						}
						else
						{
							// If the user perm list has been already used
							if (user_perm.isPresent("PERMS_TYPE"))
							{
								perm_file.addUserPermissions(user_perm);
								// new list of perms for processed user
								user_perm = (GenericFP) user_perm.cloneAndSave(new Object[]
								{ "MS_API_ERROR_CODE", "USER_NAME" });
							}
							// A PERMISSION line has the form PERMISSION:<type>:<values>; the first
							// token is the tag, the second must parse as an integer type.
							user_perm.setPermission("PERMS_TYPE", new Integer(permTokenizer.nextToken()));
							user_perm.setPermission(inputTemplate, permTokenizer.nextToken().trim());
						}
					}
					catch (NoSuchElementException ex)
					{
						log.error("Incorrect format of permissions line: " + current_user_line.toString() +
							" for user: " + user_name);
						log.message("HCVHC0018E", COMMON_MESSAGE_CATALOG, new Object[]
						{ FILEPERMS_EXE, current_user_line.toString() });
					}
					catch (NumberFormatException ex)
					{
						log.error("Incorrect permissions type reported in permissions line: " + current_user_line.toString() +
							" for user: " + user_name);
						log.message("HCVHC0018E", COMMON_MESSAGE_CATALOG, new Object[]
						{ FILEPERMS_EXE, current_user_line.toString() });
					}
					catch (IllegalArgumentException ex)
					{
						log.error("Not enough permissions values reported in permissions line: " + current_user_line.toString() +
							" for user: " + user_name);
						log.message("HCVHC0018E", COMMON_MESSAGE_CATALOG, new Object[]
						{ FILEPERMS_EXE, current_user_line.toString() });
					}
				}
				/* In case of error line */
				else if (current_user_line.startsWith(ERROR_IND) || current_user_line.startsWith(EXPLICIT_ERROR_IND))
				{
					String error_text = "<unknown>";
					try
					{
						error_text = current_user_line.substring(current_user_line.indexOf(":") + 1);
						/* In case of error for the current user */
						if (user_perm != null)
						{
							// The raw text is stored before it is parsed, so it is kept on the
							// user even when it is not a number.
							user_perm.setPermission("MS_API_ERROR_CODE", error_text);
							/* pass the error code further */
							logErrorForCode(Integer.parseInt(current_user_line.substring(current_user_line.indexOf(":") + 1)),
									perm_file.file_name);
						}
						else
						{ // save error in file object
							// With no USER line seen yet in this section, the error belongs to the
							// file itself.
							int error_code = Integer.parseInt(current_user_line.substring(current_user_line.indexOf(":") + 1));
							perm_file.setErrorCode(error_code);
							logErrorForCode(error_code, perm_file.file_name);
						}
					}
					catch (NumberFormatException ex)
					{
						log.error("Unparseable error code number " + error_text + " in line: " + current_user_line.toString());
						log.message("HCVHC0018E", COMMON_MESSAGE_CATALOG, new Object[]
						{ null, current_user_line.toString() });
					}
				}
				/* In case of end of permissions details */
				else if (current_user_line.startsWith(END_OF_PERMS))
				{
					// The last user's entry is added only here, so a section without END_OF_PERMS
					// loses it.
					if (user_perm != null)
					{
						perm_file.addUserPermissions(user_perm);
					}
					break;
				}
				else if (current_user_line.startsWith(USER_COUNT_IND))
				{
					// when indicator for user count is found, report it as info
					log.info("User count indicator (" + USER_COUNT_IND + ") found: " + current_user_line.toString());
				}
				else
				{
					log.error("Wrong line (" + PERMISSION_IND + ") for user " + user_name + ": " + current_user_line.toString());
					log.message("HCVHC0018E", COMMON_MESSAGE_CATALOG, new Object[]
					{ FILEPERMS_EXE, current_user_line.toString() });
				}
			}
		}
		catch (NoSuchElementException ex)
		{
			/* Premature end of the script output encountered */
			log.error("Unexpected end of the script output.");
			log.message("HCVHC0018E", COMMON_MESSAGE_CATALOG, new Object[]
			{ null, "Preliminary end of output" });
			// A truncated section aborts the whole call, and results gathered for earlier files
			// are not returned.
			throw new CollectorException("HCVHC0018E", COMMON_MESSAGE_CATALOG, new Object[]
			{ null, "Preliminary end of output" }, ex);
		}

		return perm_file;
	}

	/**
	 * Logs the current error for code and
	 * for the given file name
	 *
	 * Parameters:
	 * 		errcode - long that represents the mode of error: <mode_num>[(2)<clls_num>]
	 * 		fname - parameter for the returned message (if any)
	 */
	protected void logErrorForCode(long errcode, String fname)
	{
		// The code packs two numbers as <call depth>*100 + mode. For 312, mode is 12
		// (GetAclInformation) and call depth is 3.
		int errmode = (int) (errcode % 100);
		int errcalldepth = (int) (errcode / 100);
		String api_name = null;

		switch (errmode)
		{
		// RET_MODE and WARN_NOUSERS log the same message without arguments; WARN_NODACL uses that
		// message id with the file name.
		case RET_MODE:
			log.message("HCVHC0046W", COMMON_MESSAGE_CATALOG, new Object[]
			{});
			break;
		case WARN_MEMERR:
			log.message("HCVHC0051W", COMMON_MESSAGE_CATALOG, new Object[]
			{ FILEPERMS_EXE, fname });
			break;
		case WARN_NODACL:
			log.message("HCVHC0046W", COMMON_MESSAGE_CATALOG, new Object[]
			{ fname });
			break;
		case WARN_INVALIDSID:
			log.message("HCVHC0047W", COMMON_MESSAGE_CATALOG, new Object[]
			{ fname });
			break;
		case WARN_INVALIDACE:
			log.message("HCVHC0048W", COMMON_MESSAGE_CATALOG, new Object[]
			{ fname });
			break;
		case WARN_NOUSERS:
			log.message("HCVHC0046W", COMMON_MESSAGE_CATALOG, new Object[]
			{});
			break;
		// These cases fall through on purpose. Each sets api_name only while it is still null, so the
		// first matching case names the API, and all of them share the single message below. A
		// case added into this chain needs the same null check.
		case API_EFFRIGHTS:
			api_name = EFFRIGHTS;
		case API_ACL:
			if (api_name == null)
				api_name = ACL;
		case API_ACE:
			if (api_name == null)
				api_name = ACE;
		case API_ACLOOKUP:
			if (api_name == null)
				api_name = ACLOOKUP;
		case API_SIDLOOKUP:
			if (api_name == null)
				api_name = SIDLOOKUP;
		case API_FILESEC:
			if (api_name == null)
				api_name = FILESEC;
		case API_SECDESDACL:
			if (api_name == null)
				api_name = SECDESDACL;
		case API_EXPRIGHTS:
			if (api_name == null)
				api_name = EXPRIGHTS;
		case API_BUILD_TRUSTEE:
			if (api_name == null)
				api_name = BUILD_TRUSTEE;
			log.message("HCVHC0041W", COMMON_MESSAGE_CATALOG, new Object[]
			{ api_name, FILEPERMS_EXE, fname, errcalldepth + "" });
			break;
		default:
			log.message("HCVHC0050W", COMMON_MESSAGE_CATALOG, new Object[]
			{ FILEPERMS_EXE, fname });
		}
	}

}
