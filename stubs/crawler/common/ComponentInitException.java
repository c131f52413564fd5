package crawler.common;

/**
 * Plain stand-in for the host's exception for a component that cannot start: the host, the Lucidworks connectors
 * framework, is not served anywhere.
 */
public class ComponentInitException extends Exception {

    public ComponentInitException(String message) {
        super(message);
    }
}
