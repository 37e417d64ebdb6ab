/*
 * Launches one external program and lets its caller wait for it and read its exit code. The
 * command list is built in order: program first, then each addArgument value. start() passes that
 * list unchanged to ProcessBuilder, so no shell splits or quotes the arguments. Calls must go
 * constructor, addArgument, start, then join and getExitValue; process stays null until start
 * succeeds.
 */
package any.common;

import com.ibm.jac.CollectorV2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs an external program with its arguments on behalf of a collector.
 * The operating system finds the program on the PATH.
 */
public class ScriptRuntime {

    private static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";

    /** the program followed by its arguments */
    private List command = new ArrayList();

    private Process process;

    public ScriptRuntime(String program, CollectorV2 caller)
    {
        command.add(program);
    }

    public void addArgument(String argument)
    {
        command.add(argument);
    }

    /**
     * Launches the program; getProcess() gives the running process right after.
     */
    public void start() throws CollectorException
    {
        try {
            process = new ProcessBuilder(command).start();
        } catch (IOException e) {
            // A failed launch is logged as HCVHC0017E with the program name and the IOException
            // text, then rethrown, because the exception keeps only the key.
            Object[] parameters = new Object[] { command.get(0), e.getMessage() };
            Logger.getInstance().message("HCVHC0017E", COMMON_MESSAGE_CATALOG, parameters);
            throw new CollectorException("HCVHC0017E", COMMON_MESSAGE_CATALOG, parameters, e);
        }
    }

    /**
     * The child's output arrives through this Process's input streams; they must be read while it
     * runs, or a full pipe can stall it.
     */
    public Process getProcess()
    {
        return process;
    }

    /**
     * Waits for the program to end.
     */
    public void join()
    {
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Logger.getInstance().warn("InterruptedException while waiting for " + command.get(0));
            // Restores the interrupt flag. The wait has ended early, so the program may still be
            // running, and getExitValue would then throw IllegalThreadStateException.
            Thread.currentThread().interrupt();
        }
    }

    public int getExitValue()
    {
        return process.exitValue();
    }
}
