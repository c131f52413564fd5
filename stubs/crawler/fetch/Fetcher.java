package crawler.fetch;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

/**
 * Plain stand-in for the host's fetcher type: the host, the Lucidworks connectors framework, is not served anywhere.
 * The host checks the configuration, initialises the fetcher, fetches every document id and shuts it down.
 */
public interface Fetcher {

    void validateConfig(CrawlConfig.View config) throws CrawlConfigException;

    void init(CrawlConfig.View config) throws ComponentInitException;

    Content fetch(String id, long lastModified, String signature) throws Exception;

    void shutdown();
}
