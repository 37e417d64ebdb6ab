/*
 * Checks that a program that cannot be launched surfaces as a CollectorException carrying the
 * HCVHC0017E key.
 */
package any.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ScriptRuntimeTest {

    @Test
    public void programThatCannotRunThrowsCatalogException() {
        try {
            // ProcessBuilder.start throws IOException for a program it cannot find, and start()
            // turns that into the exception caught below.
            new ScriptRuntime("no-such-program.exe", null).start();
            fail("no CollectorException");
        } catch (CollectorException expected) {
            assertEquals("HCVHC0017E", expected.getMessage());
        }
    }
}
