package crawler.common.config;

import crawler.control.CrawlController;

import java.util.Map;

/**
 * Plain stand-in for the host's crawl configuration: the host, the Lucidworks connectors framework, is not served
 * anywhere. The settings are strings by name; the crawl-wide ("global") ones and a component's own share one map.
 */
public class CrawlConfig {

    /**
     * The settings of a crawl as one component reads them, with the status of the running crawl
     */
    public static class View {

        private final Map<String, String> settings;
        private final CrawlController crawlController;

        public View(Map<String, String> settings, CrawlController crawlController) {
            this.settings = settings;
            this.crawlController = crawlController;
        }

        /**
         * @return the comma-separated values of the setting, or null when it is not set
         */
        public String[] getGlobalStringArray(String key) {
            return getGlobalStringArray(key, null);
        }

        public String[] getGlobalStringArray(String key, String[] defaultValue) {
            String value = settings.get(key);
            return value == null ? defaultValue : value.split(",", -1);
        }

        public void setGlobalStringArray(String key, String[] values) {
            settings.put(key, String.join(",", values));
        }

        public String getString(String key) {
            return settings.get(key);
        }

        /**
         * @return the number, or 0 when it is not set
         */
        public long getLong(String key) {
            String value = settings.get(key);
            return value == null ? 0 : Long.parseLong(value.trim());
        }

        public int getGlobalInteger(String key) {
            return (int) getLong(key);
        }

        public boolean getGlobalBoolean(String key) {
            return Boolean.parseBoolean(settings.get(key));
        }

        public CrawlController getCrawlStatus() {
            return crawlController;
        }
    }
}
