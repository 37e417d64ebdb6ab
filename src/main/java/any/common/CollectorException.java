/*
 * Checked exception that carries a message-catalog key and the failure behind it.
 */
package any.common;

/**
 * Checked exception for a message of a collector message catalog.
 */
public class CollectorException extends Exception {

    /**
     * @param key message ID (key) in the catalog
     * @param resourceBundle the catalog
     * @param parameters parameters of the message
     * @param cause the failure behind it
     */
    public CollectorException(String key, String resourceBundle, Object[] parameters, Throwable cause)
    {
        // getMessage() returns just the key, as ScriptRuntimeTest expects; bundle and parameters
        // are not kept, so callers log the formatted text before throwing.
        super(key, cause);
    }
}
