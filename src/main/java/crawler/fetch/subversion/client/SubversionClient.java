package crawler.fetch.subversion.client;

import crawler.common.config.CrawlConfig;
import crawler.common.subversion.util.SubversionWrapper;
import crawler.fetch.subversion.SubversionFetcher;

import java.util.Map;

import org.tigris.subversion.javahl.ClientException;
import org.tigris.subversion.javahl.Info2;
import org.tigris.subversion.javahl.Revision;

public interface SubversionClient {
    /**
     * Shutdown the connector and all connector operations
     */
    void shutdown();

    /**
     * Connects to the Subversion server, loading the javahl libraries if needed and applying the
     * credentials and the configuration directory.
     *
     * @throws ClientException
     */
    void connect(String username,
                 String password,
                 String librariesPath,
                 String configurationDirectory,
                 String javahlVersion) throws ClientException;


    SubversionWrapper fetchRevisions(String url, SubversionFetcher subversionFetcher, CrawlConfig.View config, long batchSize) throws ClientException;

    SubversionWrapper fetchRevisionPaths(String url, long revisionNumber, SubversionFetcher subversionFetcher) throws ClientException;

    byte[] getFileContent(String uri, Revision revision, Revision pegRevision) throws ClientException;

    Info2 getURLInformation(String pathOrUrl) throws ClientException;

    Map<String, String> getRevisionProperties(String uri, Revision revNumber) throws ClientException;

}
