package crawler.fetch.subversion.client.impl;

import crawler.common.config.CrawlConfig;
import crawler.common.subversion.util.SubversionConnectorBinariesLoader;
import crawler.common.subversion.util.SubversionConstants;
import crawler.common.subversion.util.SubversionWrapper;
import crawler.control.CrawlController;
import crawler.fetch.subversion.SubversionFetcher;
import crawler.fetch.subversion.client.SubversionClient;
import crawler.fetch.subversion.client.callback.SubversionInfoCallBack;
import crawler.fetch.subversion.client.callback.SubversionMessageCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tigris.subversion.javahl.ClientException;
import org.tigris.subversion.javahl.Info2;
import org.tigris.subversion.javahl.PropertyData;
import org.tigris.subversion.javahl.Revision;
import org.tigris.subversion.javahl.RevisionRange;
import org.tigris.subversion.javahl.SVNClient;

/**
 * The Subversion repository connector uses the Subversion JavaHL API from Tigris to access
 * the repository.
 *
 * Requirements:
 * 1. Binaries for the native JAVAHL library need to be available.
 *
 */

public class SubversionClientImpl implements SubversionClient {

    private SVNClient svnClient;
    /**
     * Static, so shared by every client in the JVM: the native libraries are loaded again only
     * when a connect call brings a path that differs, ignoring case, from the last one loaded.
     */
    private static String previousJavahlPath = "";

    private final Logger LOG = LoggerFactory.getLogger(SubversionClientImpl.class);

    /**
     * How long are we willing to wait for the paths of a revision to be extracted
     */
    private static final long WAIT_TIMEOUT = 1000; // milliseconds

    /**
     * Load the javahl libraries
     */
    private void loadJavahl(String librariesPath, String javaHLVersion) {
        // This literal is a marker, not a directory; any other value is treated as a native
        // library path.
        if (librariesPath.equalsIgnoreCase("fusion-svn-binaries")) {
            LOG.info("Loading javahl binaries from Fusion");
            SubversionConnectorBinariesLoader.loadBinaries(javaHLVersion);
        } else {
            LOG.info("Loading javahl:" + librariesPath);
            // Must be set before the SVNClient below is created, which is why connect calls this
            // first.
            System.setProperty("subversion.native.library", librariesPath);
        }
    }


    /**
     * Shutdown the connector and all connector operations
     */
    public void shutdown() {
        // Shutdown before connect, or after a failed connect, does nothing.
        if(svnClient == null) {
            return;
        }
        try {
            // Cancels whatever operation is running; failures are only logged, so shutdown never
            // throws.
            svnClient.cancelOperation();
        } catch (ClientException e) {
            LOG.error("Subversion client shutdown exception", e);
        }
    }

    /** Connects to the Subversion server, loading the javahl libraries if the libraries path changed
     * and applying the credentials and the configuration directory.
     */
    public void connect(String username,
                        String password,
                        String librariesPath,
                        String configurationDirectory,
                        String javahlVersion) throws ClientException {

        if (!previousJavahlPath.equalsIgnoreCase(librariesPath)) {
            previousJavahlPath = librariesPath;
            loadJavahl(librariesPath, javahlVersion);
        }
        // Each connect replaces any earlier SVNClient held by this instance.
        svnClient = new SVNClient();

        // Null credentials fall back to "anonymous" for both username and password.
        svnClient.username((username != null) ? username : "anonymous");
        svnClient.password((password != null) ? password : "anonymous");

        // A null or empty directory keeps the client's default; only one trailing slash is
        // stripped, e.g. "/etc/svn/" becomes "/etc/svn".
        if (configurationDirectory != null && !configurationDirectory.isEmpty()) {
            // strip a trailing slash from the configuration directory
            if (configurationDirectory.endsWith("/"))
                configurationDirectory = configurationDirectory.substring(0, configurationDirectory.length() - 1);
            svnClient.setConfigDirectory(configurationDirectory);
        }
        LOG.info("The Config Directory for the SVNClient is: " + svnClient.getConfigDirectory());
    }

    /**
     * Gets the list of revisions URLs
     *
     * @param svnURL  The svnURL to work on
     * @param batchSize The value that determines the batch size
     * @return The list of revisions URLs
     * @throws ClientException when the information of the url cannot be retrieved
     */
    public SubversionWrapper fetchRevisions(String svnURL, SubversionFetcher subversionFetcher, CrawlConfig.View config, long batchSize) throws ClientException {
        SubversionWrapper subversionWrapper = new SubversionWrapper();

        long ini = 0;
        // Revisions are walked from 0 up to the URL's last changed revision at HEAD, both
        // inclusive.
        long end = getURLInformation(svnURL).getLastChangedRev(); //the most recent revision
        boolean discoverPath = false;

        SubversionMessageCallback callback = new SubversionMessageCallback(discoverPath, svnURL, null, subversionWrapper, subversionFetcher);
        RevisionRange range;
        // Status is checked only between batches, so a stopped crawl returns whatever batches were
        // already collected.
        while (ini <= end &&
                config.getCrawlStatus().getCrawlControllerStatus() == CrawlController.Status.RUNNING) {
            // Example: batchSize 100 and end 250 give 0-99, 100-199, then 200-250 clipped to end.
            // batchSize must be positive, or ini never passes end.
            long rangeLast = ini + batchSize - 1;
            if (rangeLast <= end)
                range = new RevisionRange(Revision.getInstance(ini), Revision.getInstance(rangeLast));
            else
                range = new RevisionRange(Revision.getInstance(ini), Revision.getInstance(end));
            // A failing batch is logged and skipped, never retried; the loop always goes on to the
            // next range.
            try {
                // Changed paths are not requested here; limit 0 means no limit, and the callback
                // fills subversionWrapper.
                svnClient.logMessages(svnURL, null, new RevisionRange[]{range}, false,
                        discoverPath, false, SubversionConstants.SUBVERSION_PROPERTIES, 0, callback);
                LOG.info("Retrieved revisions batch for range {}", range.toString());
            } catch (ClientException e) {
                // no more revisions in the range.
                if (e.getAprError() == SubversionConstants.SUBVERSION_ERROR_195012) {
                    LOG.info("Not range revisions {} existing for url {}", range.toString(), svnURL);
                    if (config.getGlobalBoolean("diagnosticMode")) {
                        LOG.debug(e.getMessage());
                    }
                } else {
                    LOG.error("Error at getting revisions in range " + range.toString(), e);
                }
            }
            // Advances even after a failure, so every range is tried once.
            ini += batchSize;
        }
        return subversionWrapper;
    }

    /**
     * Logs one revision with changed paths and returns null if the callback does not release
     * startSignal within WAIT_TIMEOUT or the thread is interrupted; callers must handle null.
     */
    public SubversionWrapper fetchRevisionPaths(String svnURL, long revision, SubversionFetcher subversionFetcher) throws ClientException {
        SubversionWrapper subversionWrapper = new SubversionWrapper();

        CountDownLatch startSignal = new CountDownLatch(1);
        SubversionMessageCallback callback = new SubversionMessageCallback(true, svnURL, startSignal, subversionWrapper, subversionFetcher);

        svnClient.logMessages(svnURL, null,
                new RevisionRange[]{new RevisionRange(Revision.getInstance(revision), Revision.getInstance(revision))},
                false, true, false, SubversionConstants.SUBVERSION_PROPERTIES, 0, callback);

        try {
            // if the extraction is not ready in the waiting timeout just return null
            if (!startSignal.await(WAIT_TIMEOUT, TimeUnit.MILLISECONDS)) {
                return null;
            }
        } catch (InterruptedException e) {
            LOG.error("Thread interrupted", e);
            return null;
        }
        return subversionWrapper;
    }

    /**
     * Gets the file content from url
     *
     * @param uri The file uri or url
     * @return The file content
     * @throws ClientException
     */
    public byte[] getFileContent(String uri, Revision revision, Revision pegRevision) throws ClientException {
        return svnClient.fileContent(uri, revision, pegRevision);
    }

    /**
     * Gets the map of properties for the revision number from path
     *
     * @param uri       The svnURL to check
     * @param revNumber The revision number of the commit
     * @return The map of properties
     * @throws ClientException
     */
    public Map<String, String> getRevisionProperties(String uri, Revision revNumber) throws ClientException {
        PropertyData[] revisionProperties = svnClient.revProperties(uri, revNumber);
        Map<String, String> properties = new HashMap<>();
        // With duplicate property names the last one wins.
        for (PropertyData property : revisionProperties) {
            properties.put(property.getName(), property.getValue());
        }
        return properties;
    }

    /**
     * Gets information about an url (directory or file)
     *
     * @param pathOrUrl The path or url we want to get info
     * @return The info retrieved
     * @throws ClientException
     */
    public Info2 getURLInformation(String pathOrUrl) throws ClientException {
        SubversionInfoCallBack infoCallback = new SubversionInfoCallBack();
        // get info of a path or url
        svnClient.info2(pathOrUrl, Revision.HEAD, null, 0, new String[0], infoCallback);

        return infoCallback.getInfo2();
    }
}
