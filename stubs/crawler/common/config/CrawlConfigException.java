package crawler.common.config;

/**
 * Plain stand-in for the host's exception for a bad setting: the host, the Lucidworks connectors framework,
 * is not served anywhere.
 */
public class CrawlConfigException extends Exception {

    public CrawlConfigException(String key, String message) {
        this(key, message, null);
    }

    public CrawlConfigException(String key, String message, Throwable cause) {
        super(key + ": " + message, cause);
    }
}
