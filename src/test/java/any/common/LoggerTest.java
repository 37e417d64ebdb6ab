/*
 * Checks the Logger's output by capturing System.out and System.err around each test; the
 * runtime's log is written to standard error here. A fixed anonymous Collector supplies known
 * parameters, platforms and a release number, so the entry block can be matched exactly. The tests
 * cover the debug echo to standard output, catalog messages, the entry block, result tables, the
 * shared instance with no collector, and loading without JL.
 */
package any.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.Collector;
import com.ibm.jac.Message;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LoggerTest {

    /**
     * Saved when the test instance is built, so restore() can put the real streams back after each
     * test.
     */
    private PrintStream stdout = System.out;
    private PrintStream stderr = System.err;
    private ByteArrayOutputStream out = new ByteArrayOutputStream();
    /** the runtime's log */
    private ByteArrayOutputStream err = new ByteArrayOutputStream();

    /** parameter A has one value, B none */
    private Collector collector = new Collector() {
        public Vector getParameters() {
            return new Vector(Arrays.asList(new String[] { "A", "B" }));
        }
        public Vector getParameterValues(String name) {
            return name.equals("A") ? new Vector(Arrays.asList(new String[] { "v1" })) : new Vector();
        }
        public String[] getCompatibleOS() {
            return new String[] { "AIX", "Windows" };
        }
        public String getReleaseNumber() {
            return "7.1";
        }
    };

    /**
     * Built when JUnit creates the test instance, before capture() redirects the streams.
     */
    private Logger logger = new Logger(collector);

    @Before
    public void capture() {
        // With autoflush on, each println reaches the buffer at once, so the assertions see it.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void restore() {
        System.setOut(stdout);
        System.setErr(stderr);
        // Cleared here too, so a failing assertion in the debug test cannot leave the echo on for
        // later tests.
        System.clearProperty("collector.debug");
    }

    @Test
    public void echoesWithLevelAndCallerFrameOnlyUnderCollectorDebug() {
        System.setProperty("collector.debug", "true");
        logger.setAppendToStdout(true);
        logger.warn("loud");
        // With collector.debug set, the echo starts with the level, a tab and a space, then the
        // calling method's frame with file and line.
        assertTrue(out.toString(), out.toString().startsWith(
                "WARN\t any.common.LoggerTest.echoesWithLevelAndCallerFrameOnlyUnderCollectorDebug(LoggerTest.java:"));
        assertTrue(out.toString(), out.toString().endsWith(") - loud" + System.lineSeparator()));

        System.clearProperty("collector.debug");
        logger.setAppendToStdout(true);
        // Without the property, the text must not reach stdout even though setAppendToStdout(true)
        // was called, yet it still reaches the runtime's log.
        logger.error("quiet");
        assertTrue(out.toString(), !out.toString().contains("quiet"));
        assertTrue(err.toString(), err.toString().contains("ERROR\t"));
        assertTrue(err.toString(), err.toString().contains(" - quiet"));
    }

    @Test
    public void messageLogsCatalogTextAtTheKeysLevel() {
        // The key ends in W, so the entry must be logged as WARN; the two parameters fill the
        // catalog text.
        logger.message("HCVHC0051W", "com.ibm.jac.msg.CollectorMessages", new Object[] { "P.exe", "f.txt" });
        assertTrue(err.toString(), err.toString().startsWith("WARN\t"));
        assertTrue(err.toString(), err.toString().contains(
                "HCVHC0051W The program P.exe ran out of memory on the file f.txt."));
    }

    @Test
    public void entryInformationListsParametersOsesAndRelease() {
        logger.logCollectorEntryInformation();
        String log = err.toString();
        // (?s) lets the dot cross lines and \R matches any line break; the timestamp needs date,
        // time and milliseconds after a comma.
        assertTrue(log, log.matches("(?s).* - Timestamp: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,\\d{3}\\R.*"));
        // [^\n]* forces the value onto the very next line after its name. B's empty Vector must
        // show #NO_VALUES_PROVIDED#.
        assertTrue(log, log.matches("(?s).* - \tname: A\\R[^\\n]* - \tvalue: v1\\R.*"));
        assertTrue(log, log.matches("(?s).* - \tname: B\\R[^\\n]* - \tvalue: #NO_VALUES_PROVIDED#\\R.*"));
        assertTrue(log, log.contains(" - \tplatform: AIX"));
        assertTrue(log, log.contains(" - \tplatform: Windows"));
        assertTrue(log, log.contains(" - Collector release number: 7.1"));
    }

    @Test
    public void resultMessagesListHeadersAndRows() {
        Vector data = new Vector();
        data.add(new String[] { "FILE", "USER" });
        data.add(new Object[] { "a.txt", "alice" });
        // A non-String cell is printed in its string form, 116 here.
        data.add(new Object[] { "b.txt", Integer.valueOf(116) });
        logger.logResultMessages(new Message[] { new Message("ACL", data) });
        String log = err.toString();
        assertTrue(log, log.contains(" - Table: ACL"));
        assertTrue(log, log.contains(" - \tTable headers: FILE | USER"));
        assertTrue(log, log.contains(" - \t    Table row: a.txt | alice"));
        assertTrue(log, log.contains(" - \t    Table row: b.txt | 116"));
        // Two row lines split the log into three pieces, minus one gives 2, so the header line
        // must not count as a row.
        assertEquals(log, 2, log.split("Table row").length - 1);
    }

    @Test
    public void sharedLoggerBeforeAnyCollectorLoggerStampsEntryAndExit() throws Exception {
        // Clearing the static field makes getInstance() build a logger with no collector behind
        // it; finally puts the old one back for the other tests.
        Field shared = Logger.class.getDeclaredField("staticLoggerInstance");
        shared.setAccessible(true);
        Object collectorLogger = shared.get(null);
        shared.set(null, null);
        try {
            Logger.getInstance().logCollectorEntryInformation();
            Logger.getInstance().logResultMessages(new Message[0]);
        } finally {
            shared.set(null, collectorLogger);
        }
        // Each of the two calls must stamp one timestamp, so two matches split the log into three
        // pieces.
        assertEquals(err.toString(), 3, err.toString().split(" - Timestamp: \\d{4}-").length);
    }

    @Test
    public void loadsWhenTheRuntimesLogIsAbsent() throws Exception {
        URL classes = Logger.class.getProtectionDomain().getCodeSource().getLocation();
        // With a null parent, only bootstrap classes and Logger's own location are searched, so
        // this loader defines a second Logger class with its own static state.
        ClassLoader withoutJL = new URLClassLoader(new URL[] { classes }, null) {
            protected Class findClass(String name) throws ClassNotFoundException {
                if (name.equals("com.ibm.jac.utils.JL"))
                    throw new ClassNotFoundException(name);
                return super.findClass(name);
            }
        };
        // Passing true runs that Logger's static initializer, which must finish without error and
        // record that JL is unavailable.
        Field available = Class.forName("any.common.Logger", true, withoutJL).getDeclaredField("jlTextAvailable");
        available.setAccessible(true);
        assertEquals(Boolean.FALSE, available.get(null));
    }
}
