/*
 * Tests FilePermsACLScrutinizer end to end on real files and, separately, its parsing of the
 * permission program's line output and its error-code messages. The end-to-end tests set POSIX
 * modes on files in a temporary folder, so they need a file system with POSIX attributes. The
 * parser tests feed hand-written lines to processFilePermissions, one block from FILE: to
 * END_OF_PERMS. Standard error is captured because every warning checked here goes to the
 * runtime's log there.
 */
package win.utils.fileSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import any.common.CollectorException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilePermsACLScrutinizerTest
{
	/**
	 * Type field 1 and 14 values, one per permission column of AclCollector's HEADER; NONE has
	 * type 2 and all zeros.
	 */
	private static final String ALL = "PERMISSION:1:1,1,1,1,1,1,1,1,1,1,1,1,1,1";
	private static final String NONE = "PERMISSION:2:0,0,0,0,0,0,0,0,0,0,0,0,0,0";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A null collector is enough for these tests; warnings still reach the captured standard
	 * error.
	 */
	private FilePermsACLScrutinizer scrutinizer = new FilePermsACLScrutinizer(null);

	private PrintStream stderr = System.err;
	/** the runtime's log */
	private ByteArrayOutputStream err = new ByteArrayOutputStream();

	@Before
	public void capture()
	{
		System.setErr(new PrintStream(err, true));
	}

	@After
	public void restore()
	{
		System.setErr(stderr);
	}

	private File create(String name, String mode) throws Exception
	{
		File file = folder.newFile(name);
		// fromString takes the nine-letter rwx form; for example, rw-r----- gives the owner read
		// and write, the group read and others nothing.
		Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString(mode));
		return file;
	}

	private GenericFP user(FilePermissions file, int index)
	{
		return (GenericFP) file.user_permissions.get(index);
	}

	@Test
	public void scrutinizesFilesThroughFilePerms() throws Exception
	{
		File private_file = create("private.txt", "rw-r-----");
		File tool = create("tool.sh", "rwxr-xr-x");
		scrutinizer.forFile(private_file.getPath());
		// Names from forFile and forFiles accumulate, and results come back in that order,
		// including the missing path.
		scrutinizer.forFiles(Arrays.asList(new String[] { tool.getPath(), "/no/such/file" }));

		List result = new ArrayList(scrutinizer.scrutinizeACL());

		assertEquals(3, result.size());
		FilePermissions first = (FilePermissions) result.get(0);
		FilePermissions second = (FilePermissions) result.get(1);
		FilePermissions missing = (FilePermissions) result.get(2);
		assertEquals(private_file.getPath(), first.file_name);
		assertEquals(tool.getPath(), second.file_name);
		assertEquals("/no/such/file", missing.file_name);

		// Each file gets three entries: index 0 is the owner and index 2 is Everyone.
		assertEquals(3, first.user_permissions.size());
		GenericFP owner = user(first, 0);
		// USER_NAME must match the file system's owner; PERMS_TYPE is an Integer, while permission
		// values are the Strings "0" and "1".
		assertEquals(Files.getOwner(private_file.toPath()).getName(), owner.getPermission("USER_NAME"));
		assertEquals(Integer.valueOf(1), owner.getPermission("PERMS_TYPE"));
		assertEquals("1", owner.getPermission("FILE_WRITE_DATA"));
		assertEquals("0", owner.getPermission("FILE_EXECUTE"));
		assertEquals("1", owner.getPermission("WRITE_DAC"));
		// Others have no bits in rw-r-----, so Everyone must lack FILE_READ_DATA.
		GenericFP everyone = user(first, 2);
		assertEquals("Everyone", everyone.getPermission("USER_NAME"));
		assertEquals("0", everyone.getPermission("FILE_READ_DATA"));

		assertEquals("1", user(second, 0).getPermission("FILE_EXECUTE"));
		everyone = user(second, 2);
		assertEquals("1", everyone.getPermission("FILE_READ_DATA"));
		assertEquals("0", everyone.getPermission("FILE_WRITE_DATA"));
		// r-x for others in rwxr-xr-x must give read and execute set, and write and WRITE_OWNER
		// clear.
		assertEquals("1", everyone.getPermission("FILE_EXECUTE"));
		assertEquals("0", everyone.getPermission("WRITE_OWNER"));
		assertEquals(0, second.error_code);

		// A path that does not exist still gets a result, with code 116, no users and a WARN
		// naming the failed call.
		assertEquals(116, missing.error_code);
		assertTrue(missing.user_permissions.isEmpty());
		assertTrue(err.toString(), err.toString().contains("WARN\t"));
		assertTrue(err.toString(), err.toString().contains(
				"HCVHC0041W The system call GetFileSecurity failed in FilePerms.exe for the file /no/such/file at call depth 1."));
	}

	@Test
	public void longNamesAreSplitOverRunsAndAllComeBackInOrder() throws Exception
	{
		// A new char array is all '\0', so replace turns it into 1500 x characters; the five names
		// together exceed 7500 characters.
		String long_name = folder.getRoot() + "/" + new String(new char[1500]).replace('\0', 'x');
		List names = new ArrayList();
		for (int i = 0; i < 5; i++)
		{
			names.add(long_name + i);
		}
		// These files are never created, so only each result's name and order are checked.
		scrutinizer.forFiles(names);

		List result = new ArrayList(scrutinizer.scrutinizeACL());

		assertEquals(names.size(), result.size());
		for (int i = 0; i < names.size(); i++)
		{
			assertEquals(names.get(i), ((FilePermissions) result.get(i)).file_name);
		}
	}

	private FilePermissions parse(String[] lines) throws CollectorException
	{
		// Wraps the lines so each test hands the parser exactly one file's block.
		return scrutinizer.processFilePermissions(Arrays.asList(lines).listIterator());
	}

	@Test
	public void secondPermissionLineStartsEntryKeepingUserAndErrorCode() throws Exception
	{
		// An ERROR after USER belongs to that user, not the file. The second PERMISSION line opens
		// a new entry that keeps alice and the code 111, stored as a String.
		FilePermissions file = parse(new String[] { "FILE:f", "USER:alice", ALL, "ERROR:111", NONE, "END_OF_PERMS" });

		assertEquals(0, file.error_code);
		assertEquals(2, file.user_permissions.size());
		assertEquals(Integer.valueOf(1), user(file, 0).getPermission("PERMS_TYPE"));
		GenericFP second = user(file, 1);
		assertEquals("alice", second.getPermission("USER_NAME"));
		assertEquals("111", second.getPermission("MS_API_ERROR_CODE"));
		assertEquals(Integer.valueOf(2), second.getPermission("PERMS_TYPE"));
		assertEquals("0", second.getPermission("FILE_READ_DATA"));
	}

	@Test
	public void errorLineBeforeAnyUserSetsFileErrorCode() throws Exception
	{
		// An ERROR before any USER sets the file's int code and is not copied into later user
		// entries.
		FilePermissions file = parse(new String[] { "FILE:f", "ERROR:116", "USER:bob", ALL, "END_OF_PERMS" });

		assertEquals(116, file.error_code);
		assertFalse(user(file, 0).isPresent("MS_API_ERROR_CODE"));
	}

	@Test
	public void malformedPermissionLinesAreSkipped() throws Exception
	{
		// A non-numeric type and a line with 2 of the 14 values are both skipped; bob's entry
		// stays without permissions and carol's is read normally.
		FilePermissions file = parse(new String[] { "FILE:f", "USER:bob", "PERMISSION:x:1,1,1,1,1,1,1,1,1,1,1,1,1,1",
				"PERMISSION:1:1,1", "USER:carol", ALL, "END_OF_PERMS" });

		assertEquals(2, file.user_permissions.size());
		assertFalse(user(file, 0).isPresent("FILE_READ_DATA"));
		assertEquals("carol", user(file, 1).getPermission("USER_NAME"));
		assertEquals("1", user(file, 1).getPermission("SYNCHRONIZE"));
		// The skipped line is reported as HCVHC0018E together with the start of its text.
		assertTrue(err.toString(), err.toString().contains("HCVHC0018E The output of the program FilePerms.exe could not be parsed: PERMISSION:x:"));
	}

	@Test
	public void outputEndingBeforeEndOfPermsThrows()
	{
		try
		{
			// Without END_OF_PERMS the block is incomplete, so the parser throws instead of
			// returning a partial result.
			parse(new String[] { "FILE:f", "USER:bob", ALL });
			fail("no CollectorException");
		}
		catch (CollectorException expected)
		{
			assertEquals("HCVHC0018E", expected.getMessage());
		}
	}

	@Test
	public void errorCodesLogTheirMessages()
	{
		scrutinizer.logErrorForCode(312, "f");
		scrutinizer.logErrorForCode(2, "g");
		scrutinizer.logErrorForCode(99, "h");

		// println ends each entry with a line break and split drops the trailing empty piece, so
		// length 3 means exactly one line per call.
		String[] log = err.toString().split("\\R");
		assertEquals(3, log.length);
		assertTrue(log[0], log[0].startsWith("WARN\t"));
		// Each code maps to its own catalog message; 99 must get the unknown-error message,
		// HCVHC0050W.
		assertTrue(log[0], log[0].endsWith("HCVHC0041W The system call GetAclInformation failed in FilePerms.exe for the file f at call depth 3."));
		assertTrue(log[1], log[1].endsWith("HCVHC0051W The program FilePerms.exe ran out of memory on the file g."));
		assertTrue(log[2], log[2].endsWith("HCVHC0050W The program FilePerms.exe reported an unknown error mode for the file h."));
	}
}
