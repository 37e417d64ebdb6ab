/*
 * Routes log output either to the JAC JL logging API or, when that API is absent, to the owning
 * collector's own message logging, and can also echo lines to stdout. A static probe decides once,
 * at class load, whether JL.text exists; message and printLog branch on that flag. The level
 * methods and the two dump methods all funnel into printLog, which reads the calling frame from a
 * fresh stack trace at a fixed depth. The first logger built, by the public constructor or by
 * getInstance, becomes the shared instance that getInstance returns from then on.
 */
package any.common;

import com.ibm.jac.Collector;
import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jac.utils.FixMessageFormat;
import com.ibm.jac.utils.JL;
import com.ibm.log.Level;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Logging facade over the JAC logging API, with optional echo of the
 * log lines to stdout.
 */
@SuppressWarnings("unchecked")
public class Logger {

    /** separator between table columns */
    private final static String COLUMN_SEPARATOR = " | ";
    
    /**
     * Source class passed to JL and target of the fallback logMessage call; null for the logger
     * made by getInstance, so that logger logs nothing through message when JL is absent.
     */
    private CollectorV2 collector;

    /** used for non-jay trace purpose */
    private boolean appendToStdOut = false;

    /** date format */
    private SimpleDateFormat dateFormat;


    /**
     * Set only while still null, so it keeps whichever logger was created first, even if later
     * loggers wrap other collectors.
     */
    private static Logger staticLoggerInstance = null;

    /**
     * Null only until the static block runs; both readers treat null the same as FALSE.
     */
    private static Boolean jlTextAvailable = null;

    static {
        // checking for availability of JAY logging !
        try {
            // jlTextAvailable becomes true only when JL.text resolves with the signature (Level,
            // Object, String, String, Object[]). Any Exception while looking it up, or a missing
            // class (NoClassDefFoundError), leaves it false.
            JL.class.getMethod("text", new Class[] {
                    Level.class,
                    Object.class,
                    String.class,
                    String.class,
                    Object[].class
            });
            jlTextAvailable = Boolean.TRUE;
        } catch (Exception | NoClassDefFoundError e) { // JL.text is not available
            jlTextAvailable = Boolean.FALSE;
        }
    }
    /**
     * It provides a kind of jac.Collector insensitive logging facilities.
     * If it is run within a collector, re-use the same collector instance
     * available in context.
     * @param coll Collector instance we are living in.
     */
    public Logger (CollectorV2 coll)
    {
        collector = coll;
        
        appendToStdOut = false;
        
        // If getInstance already created a collector-less logger, this new instance is not
        // registered and getInstance keeps returning the old one.
        if (staticLoggerInstance == null)
            staticLoggerInstance = this;
        
        // "SSS" pads milliseconds to three digits, so 5 ms after 12:00:01 prints "12:00:01,005".
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
    }

    /**
     * Leaves collector null.
     */
    private Logger()
    {
        appendToStdOut = false;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
    }

    /**
     * Returns the first registered logger, creating one with no collector if none exists yet.
     */
    public static Logger getInstance()
    {

        if (staticLoggerInstance == null)
            staticLoggerInstance = new Logger();

        return staticLoggerInstance;
    }

    /**
     * With JL present, hands key, bundle and parameters to JL.message, with the level computed by
     * Collector.mapLevel from the key and Level.ERROR. Otherwise it formats the text here and
     * passes both the text and the raw parameters to the collector.
     */
    public void message(String key, String resourceBundle, Object[] parameters) {
    	
    	if (jlTextAvailable != null && jlTextAvailable.booleanValue()) {
            JL.message(Collector.mapLevel(key, Level.ERROR),
                    (collector != null) ? collector.getClass() : null,
                    null, // method of calling
                    key, // message ID (key)
                    resourceBundle, // property file
                    parameters);
        } else  {
		     
			if (collector != null) {
				/* jay specific trace is not available */
				String msg;
					
				// A missing bundle or key throws a runtime exception from ResourceBundle, which
				// the catch below turns into a descriptive text instead of losing the entry.
				try {
					/* parameterize the internal message */
					FixMessageFormat fmt = new FixMessageFormat(
						ResourceBundle.getBundle(resourceBundle, Locale.getDefault()).getString(key),
						Locale.getDefault());
					msg = fmt.format(parameters);
				} catch (Exception e) { 
					// Parameters are appended with no separator, so parameters {"a", 3} end the
					// text with "...parameters:a3".
					StringBuffer errorDescription = new StringBuffer(200);
					errorDescription.append(e.getMessage()).append("\n");
					errorDescription.append("The ").append(resourceBundle).
						append(" resource bundle is missing. Can't log ").append(key)
						.append(" message for following parameters:");

					if (parameters != null) {
						for (int i = 0; i < parameters.length; i++) {
							errorDescription.append(parameters[i]);
						}
					}
						
					msg = errorDescription.toString();
				}
					
				((Collector) collector).logMessage(key, resourceBundle, msg, parameters);
			}
        }
    }
    
    /**
     * Debug output uses DEBUG_MAX, while the entry and exit dumps use DEBUG_MIN.
     */
    public void debug(Object message)
    {
        printLog(Level.DEBUG_MAX, message);
    }
    
    public void info(Object message)
    {
        printLog(Level.INFO, message);
    }
    
    public void warn(Object message)
    {
        printLog(Level.WARN, message);
    }
    
    public void error(Object message)
    {
        printLog(Level.ERROR, message);
    }

    public void fatal(Object message)
    {
        printLog(Level.FATAL, message);
    }

    /**
     * Enable/disable appending the messages also to stdout
     * @param b
     */
    public void setAppendToStdout(boolean b)
    {
        // the property "collector.debug" is set to true in order to enable the
        // detailed logging of the debugging messages
        appendToStdOut = ((Boolean.getBoolean("collector.debug"))) && b;
    }

    /**
     * Returns one frame of the current stack as text. Frame 0 is this method, so index 3 seen from
     * printLog is the caller of the public method that called printLog.
     */
    private String getLogCallerTrace(int stackIndex) {
		Throwable t = new Throwable();
		String msg = "";
		
		CharArrayWriter caw = new CharArrayWriter();
		PrintWriter pw = new PrintWriter(caw);
		t.printStackTrace(pw);
		
		// StringTokenizer treats each character of the separator as a delimiter, so with "\r\n"
		// both characters split and the empty lines between them are dropped.
		String stackElements[] = splitString(new String(caw.toCharArray()),System.getProperty("line.separator"));
		
		String callerTraceLine = stackElements[stackIndex+1]; // +1 skips the throwable's header line
		
		// keep the frame text following "at"
		 String []callerTracelineElements = splitString(callerTraceLine," ");
		 // A line like "\tat pkg.Cls.run(Cls.java:42)" splits on spaces into "\tat" and
		 // "pkg.Cls.run(Cls.java:42)", and the second token is returned.
		 if (callerTracelineElements.length > 1)
		 	msg = callerTracelineElements[1];
		 else
		 	msg = callerTraceLine;
		
		return msg;
	}
	
	/**
	 * Returns the non-empty tokens in order; empty input gives an empty array.
	 */
	private static String []splitString(String input, String delimiter) {
		StringTokenizer st = new StringTokenizer(input, delimiter);
		List<String>tokens = new ArrayList<String>();
	
		while (st.hasMoreTokens()) {
		    tokens.add(st.nextToken());
		}
	
		String [] returnArray = new String[tokens.size()];
		
		for (int i=0;i<returnArray.length;i++)
			returnArray[i] = tokens.get(i);
	
		return returnArray;
	}

	/**
	 * Dumps runtime, client-version and collector settings at DEBUG_MIN. Because printLog is
	 * called directly here, the reported frame is this method's caller.
	 */
	public void logCollectorEntryInformation()
    {
        String startMsg = "<<<### ----- Collector entry information BEGINS ----- ###>>>";
        String stopMsg  = "<<<### ----- Collector entry information ENDS ----- ###>>>";
            
        printLog(Level.DEBUG_MIN, startMsg);
        printLog(Level.DEBUG_MIN, "General runtime information: ");
        printLog(Level.DEBUG_MIN, "Timestamp: "+dateFormat.format(new Date()));
        printLog(Level.DEBUG_MIN, "\tJava vendor: "+System.getProperty("java.vendor"));
        printLog(Level.DEBUG_MIN, "\tJava version: "+System.getProperty("java.version"));
        printLog(Level.DEBUG_MIN, "\tClass version: "+System.getProperty("java.class.version"));
        printLog(Level.DEBUG_MIN, "\tOS name: "+System.getProperty("os.name"));
        printLog(Level.DEBUG_MIN, "\tOS arch: "+System.getProperty("os.arch"));
        printLog(Level.DEBUG_MIN, "\tOS vers: "+System.getProperty("os.version"));
        printLog(Level.DEBUG_MIN, "\tUser name: "+System.getProperty("user.name"));

        Class clientVersionClass;
        try {
            // Loaded reflectively so the dump still works when the class is absent. Any failure,
            // including a null result, prints the unavailable line after whatever version lines
            // were already logged.
            clientVersionClass =  Class.forName("com.ibm.jac.Version");
        
        Object versionInstance = clientVersionClass.newInstance();
        
        Object buildInfo = clientVersionClass.getMethod("getBuildInfo", null).invoke(versionInstance, null);
        printLog(Level.DEBUG_MIN, "\tV. build info: "+ buildInfo.toString());
        
        Object cmvcInfo = clientVersionClass.getMethod("getCMVCInfo", null).invoke(versionInstance, null);
        printLog(Level.DEBUG_MIN, "\tV. CMVC info : "+cmvcInfo.toString());
            
        Object fix = clientVersionClass.getMethod("getFix", null).invoke(versionInstance, null);
        printLog(Level.DEBUG_MIN, "\tV. fix       : "+fix.toString());
            
        } catch (Exception e) {
            printLog(Level.DEBUG_MIN, "client Version class not available in runtime");
        }
            
        // Without a collector, the parameter section and the closing ENDS marker are both skipped.
        if (collector != null) {
            printLog(Level.DEBUG_MIN, "Collector Name: "+collector.getClass().getName());

            Vector collectorParameters;
            Vector collectorParametersValues;

            printLog(Level.DEBUG_MIN, "Collector parameter status: ");
            
            collectorParameters = ((Collector) collector).getParameters();
            Iterator iterator = collectorParameters.iterator();
            while (iterator.hasNext()) {
                Iterator valueIterator;
                String parameterName = (String)iterator.next();
                printLog(Level.DEBUG_MIN, "\tname: " +parameterName);
                collectorParametersValues = ((Collector) collector).getParameterValues(parameterName);
                valueIterator = collectorParametersValues.iterator(); 
                while (valueIterator.hasNext()) {
                    printLog(Level.DEBUG_MIN, "\tvalue: "+(String)valueIterator.next());
                }
                // Marks a parameter whose value list is empty, so it still shows a value line.
                if (((Collector) collector).getParameterValues(parameterName).size() == 0) {
                    printLog(Level.DEBUG_MIN, "\tvalue: #NO_VALUES_PROVIDED#");
                }
            }
        
            printLog(Level.DEBUG_MIN, "Supported OSes: ");
            String platforms[] = ((Collector) collector).getCompatibleOS();
            for (int i=0; i<platforms.length; i++) {
                printLog(Level.DEBUG_MIN, "\tplatform: "+platforms[i]);
            }
        
            printLog(Level.DEBUG_MIN, "Collector release number: "+((Collector) collector).getReleaseNumber());
            printLog(Level.DEBUG_MIN, stopMsg);
        } 
    }    
    
    /**
     * Each message's data vector must hold a String[] header at index 0 and Object[] rows after
     * it; an empty vector throws at elementAt(0).
     */
    public void logResultMessages(com.ibm.jac.Message []messages) {
        String startMsg = "<<<%%% ----- Collector EXIT information BEGINS ----- %%%>>>";
        String stopMsg  = "<<<%%% ----- Collector EXIT information ENDS ----- %%%>>>";
            
        printLog(Level.DEBUG_MIN, startMsg);
        printLog(Level.DEBUG_MIN, "Timestamp: "+dateFormat.format(new Date()));
        
        for (int i=0;i<messages.length;i++) {
            Message msg = messages[i];
            Vector tableData = msg.getDataVector();
            
            printLog(Level.DEBUG_MIN, "Table: "+ msg.getTable());
            
            // first the headers
            String []headerRow = (String [])tableData.elementAt(0);
            StringBuffer output = new StringBuffer();
            
            // The separator is added only once output is non-empty, so headers {"A","B"} give "A |
            // B" but {"", "B"} give just "B".
            for(int j=0; j < headerRow.length; j++) {
                // adding the columns separator
                if (output.length()>0)  
                    output.append(COLUMN_SEPARATOR);  
                
                output.append(headerRow[j]);
            }
            
            printLog(Level.DEBUG_MIN, "\tTable headers: "+output);
            
            // then the table data
            for (int k=1; k< tableData.size(); k++) {
                // Null cells are appended as the text "null".
                Object []row = (Object [])tableData.elementAt(k);
                output = new StringBuffer();

                for(int l=0; l<row.length; l++) {
                    // adding the columns separator
                    if (output.length()>0)  
                        output.append(COLUMN_SEPARATOR);
                    
                    output.append(row[l]);
                }            
            
                printLog(Level.DEBUG_MIN, "\t    Table row: "+output);
            }
            
        }
        printLog(Level.DEBUG_MIN, stopMsg);
    
    }
    
    /**
     * JL output and stdout echo are independent. The echo line reads "<level name>\t <frame> -
     * <message>", and a null message prints "null" there, while the JL path calls toString on it.
     */
    private void printLog(Level type, Object message) {
        // skip getLogCallerTrace, printLog and the public logging method to reach its caller
        String logCaller = getLogCallerTrace(3);

        // The trailing null passes no format parameters, so the message text is logged as given.
        if (jlTextAvailable != null && jlTextAvailable.booleanValue()) {
            JL.text(type,
                    (collector != null) ? collector.getClass() : null,
                    logCaller,
                    message.toString(),
                    null);
        }
        
        // if extra trace is specified then print it to stdout
        if (appendToStdOut) {
            System.out.println (type.getName()+"\t "+logCaller+" - "+ message);
        }
     }

}
