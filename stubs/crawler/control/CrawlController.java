package crawler.control;

import crawler.common.Content;
import crawler.common.EmbeddedContent;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.fetch.subversion.SubversionFetcher;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Plain stand-in for the host's crawl controller: the host, the Lucidworks connectors framework, is not served
 * anywhere. It holds the status of the crawl, and its main does the host's part for one example crawl:
 * java crawler.control.CrawlController startLinks=file:///repo/trunk subversion_native_library=... subversion_batch_size=10 fetchThreads=1
 */
public class CrawlController {

    public enum Status { RUNNING, STOPPED }

    private volatile Status status = Status.RUNNING;

    public Status getCrawlControllerStatus() {
        return status;
    }

    public void setCrawlControllerStatus(Status status) {
        this.status = status;
    }

    /**
     * Validates the settings given as key=value arguments, then fetches every start link and every link that
     * comes back, each id once, and prints the documents
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> settings = new HashMap<>();
        for (String arg : args) {
            int equals = arg.indexOf('=');
            settings.put(arg.substring(0, equals), arg.substring(equals + 1));
        }
        CrawlConfig.View config = new CrawlConfig.View(settings, new CrawlController());
        SubversionFetcher fetcher = new SubversionFetcher();
        try {
            fetcher.validateConfig(config);
        } catch (CrawlConfigException e) {
            System.err.println("Invalid configuration: " + e.getMessage());
            System.exit(1);
        }
        fetcher.init(config);
        Deque<String> ids = new ArrayDeque<>(Arrays.asList(config.getGlobalStringArray("startLinks")));
        Set<String> fetched = new HashSet<>();
        try {
            while (!ids.isEmpty()) {
                String id = ids.poll();
                if (fetched.add(id)) {
                    Content content = fetcher.fetch(id, 0, null);
                    System.out.println("\n" + content);
                    for (EmbeddedContent embeddedContent : content.getEmbeddedContent()) {
                        System.out.println("\nembedded in " + id + ":\n" + embeddedContent);
                    }
                    ids.addAll(content.getLinks());
                }
            }
        } finally {
            fetcher.shutdown();
        }
    }
}
