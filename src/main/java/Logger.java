/**
 * Accepts a message and discards it; log's body is empty.
 */
public class Logger {
    
    public final static void log(String message) {
    }
}
