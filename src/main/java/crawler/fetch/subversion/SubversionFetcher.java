/*
 * Fetches content from Subversion repositories for a crawler, using ids of the form url#revN. A
 * start link (a repository directory) yields links to its revisions. A revision id whose base is a
 * start link yields the commit's metadata, links to changed files, and embedded records for
 * directory changes and deletions. Any other id yields a file body at that revision. Clients come
 * from a shared pool that init builds; each remote step borrows one and returns it in a finally
 * block, so init must run before fetch. validateConfig instead checks settings with its own
 * short-lived client.
 */
package crawler.fetch.subversion;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.EmbeddedContent;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.subversion.exception.NoRegexGroupsException;
import crawler.common.subversion.exception.UnmatchedSVNPatternException;
import crawler.common.subversion.util.SubversionWrapper;
import crawler.fetch.Fetcher;
import crawler.fetch.subversion.client.SubversionClient;
import crawler.fetch.subversion.client.impl.SubversionClientImpl;
import crawler.fetch.subversion.client.impl.SubversionClientObjectFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tigris.subversion.javahl.ChangePath;
import org.tigris.subversion.javahl.ClientException;
import org.tigris.subversion.javahl.Info2;
import org.tigris.subversion.javahl.Revision;

public class SubversionFetcher implements Fetcher {

    private final Logger LOG = LoggerFactory.getLogger(SubversionFetcher.class);

    /**
     * Normalised in init to end with a slash and then sorted, because fetch looks ids up with
     * Arrays.binarySearch, which needs sorted input and an exact match.
     */
    private String[] startLinks;
    private CrawlConfig.View config;
    private Long batchSize;
    private GenericObjectPool<SubversionClient> subversionClientPool;
    private DateTimeFormatter dateFormatter;

    private final Pattern SUBVERSION_PATTERN = Pattern.compile("(.*)#rev([0-9]+)");
    /**
     * Static, so every instance shares it; both init and validateConfig overwrite it from the
     * SVNVersion resource.
     */
    private static String javahlVersion;

    @Override
    public void init(CrawlConfig.View config) throws ComponentInitException {
        this.config = config;
        startLinks = config.getGlobalStringArray("startLinks");
        // Appending the slash makes configured links match the slash-terminated base URLs that the
        // pattern extracts from revision ids.
        for(int i = 0; i<startLinks.length; i++) {
            if (!startLinks[i].endsWith("/")) {
                startLinks[i] = startLinks[i]+"/";
            }
        }
        config.setGlobalStringArray("startLinks", startLinks);
        // Must follow the normalisation, since appending slashes can change the sort order that
        // binarySearch relies on.
        Arrays.sort(startLinks);

        batchSize = config.getLong("subversion_batch_size");
        // Parses svn:date values with six fractional digits and a literal Z, read as UTC.
        dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZoneUTC(); //example: 2010-03-22T14:38:01.770233Z


        // setJavaHLVersion closes this stream whether or not reading succeeds.
        InputStream svnVersionInputStream = getClass().getClassLoader().getResourceAsStream("SVNVersion");
        if (svnVersionInputStream == null) {
            throw new ComponentInitException("The SVNVersion resource has not been loaded");
        }
        try {
            setJavaHLVersion(svnVersionInputStream);
        } catch (IOException e) {
            throw new ComponentInitException(e.getMessage());
        }

        subversionClientPool = new GenericObjectPool<>(
                new SubversionClientObjectFactory(config.getString("subversion_username"),
                        config.getString("subversion_password"), config.getString("subversion_native_library"),
                        config.getString("subversion_configuration_directory"), javahlVersion, SubversionClientImpl.class)
        );

        // One more client than fetch threads, so each fetch thread can hold a client with one left
        // spare.
        int fetchThreadsCount = config.getGlobalInteger("fetchThreads") + 1;

        subversionClientPool.setMaxTotal(fetchThreadsCount);
        subversionClientPool.setMaxIdle(fetchThreadsCount);
        // A negative minimum means the pool keeps no idle clients created in advance.
        subversionClientPool.setMinIdle(-1);
    }

    @Override
    public void shutdown() {
        // Destroys idle clients first, then closes the pool so no more can be borrowed.
        subversionClientPool.clear();
        subversionClientPool.close();
    }

    @Override
    public Content fetch(String id, long lastModified, String signature) throws Exception {

        // Start links are checked before the signature test, so they are fetched again on every
        // call even when a signature is given.
        if (Arrays.binarySearch(startLinks, id) >= 0) {
            return fetchStartLink(id, lastModified);
        }

        // Any other id that already carries a signature is reported unchanged without contacting
        // the repository.
        if (signature != null) {
            return new Content(id, lastModified, signature, "Unmodified");
        }

        Matcher matcher = SUBVERSION_PATTERN.matcher(id);
        if (matcher.matches()) {
            if (matcher.group(1) != null && matcher.group(2) != null) {
                long revision = Long.valueOf(matcher.group(2));
                String baseURL = matcher.group(1);
                if (Arrays.binarySearch(startLinks, baseURL) >= 0) {
                    return fetchRevision(id, baseURL, revision);
                } else {
                    return fetchFile(id, baseURL, revision);
                }
            } else {
                throw new NoRegexGroupsException(id, "(.*)#rev([0-9]+)");
            }
        } else {
            throw new UnmatchedSVNPatternException(id, "(.*)#rev([0-9]+)");
        }
    }

    private Content fetchStartLink(String id, long lastModified) throws Exception {

        LOG.info("Fetching startLink: " + id);

        // Returned in the finally block so a failing fetch does not leak a pooled client.
        SubversionClient subversionClient = subversionClientPool.borrowObject();

        try {
            SubversionWrapper subversionWrapper = subversionClient.fetchRevisions(id, this, config, batchSize);
            Content content = new Content(id, lastModified, id);

            content.setLinks(subversionWrapper.revisionsList);
            LOG.info("{} revisions fetched for \"{}\"", subversionWrapper.revisionsList.size(), id);
            return content;
        } finally {
            subversionClientPool.returnObject(subversionClient);
        }
    }

    /**
     * The fetcher passes itself to the client, which fills the wrapper's four URL lists. Only
     * added files become links to fetch later; changed directories and deleted items are returned
     * at once as embedded content with a one-line text body.
     */
    public Content fetchRevision(String id, String baseURL, long revision) throws Exception {

        LOG.info("Fetching revision: " + revision);
        SubversionClient subversionClient = subversionClientPool.borrowObject();

        try {
            SubversionWrapper subversionWrapper = subversionClient.fetchRevisionPaths(baseURL, revision, this);
            List<EmbeddedContent> embeddedContentList = new ArrayList<>();

            // The added-directory list also holds paths with action M or R (see buildChangePaths),
            // which is why the body says "Modified".
            for (String url : subversionWrapper.addedDirectoryURLs) {
                EmbeddedContent embeddedContent = new EmbeddedContent(url, ("Modified directory: " + url).getBytes());
                setEmbeddedProperties(embeddedContent, subversionWrapper.revisionProperties, revision, "Add", "Directory");
                embeddedContentList.add(embeddedContent);
            }

            for (String url : subversionWrapper.deletedDirectoryURLs) {
                EmbeddedContent embeddedContent = new EmbeddedContent(url, ("Deleted directory: " + url).getBytes());
                setEmbeddedProperties(embeddedContent, subversionWrapper.revisionProperties, revision, "Delete", "Directory");
                embeddedContentList.add(embeddedContent);
            }

            for (String url : subversionWrapper.deletedFileURLs) {
                EmbeddedContent embeddedContent = new EmbeddedContent(url, ("Deleted file: " + url).getBytes());
                setEmbeddedProperties(embeddedContent, subversionWrapper.revisionProperties, revision, "Delete", "File");
                embeddedContentList.add(embeddedContent);
            }

            // The revision's own body is just its number as text, for example "42".
            Content content = createContent(id, revision, subversionWrapper.revisionProperties, String.valueOf(revision).getBytes());
            content.setLinks(subversionWrapper.addedFileURLs);
            content.setEmbeddedContent(embeddedContentList);

            // The revision itself has no action, so svn:action_s is set to null.
            setProperties(content, subversionWrapper.revisionProperties, revision, null, "Revision");

            return content;
        } finally {
            subversionClientPool.returnObject(subversionClient);
        }
    }

    /**
     * Only ClientException is caught. Then body stays null and the properties stay empty, so the
     * content gets the current time and a null second string. Other exceptions propagate after the
     * client is returned.
     */
    private Content fetchFile(String id, String baseURL, long revision) throws Exception {

        LOG.info("Fetching file: " + id);
        byte[] body = null;
        Map<String, String>  revisionProperties = new HashMap<String, String>();
        SubversionClient subversionClient = subversionClientPool.borrowObject();

        try {
            Revision revisionInstance = Revision.getInstance(revision);
            body = subversionClient.getFileContent(baseURL, revisionInstance, revisionInstance);
            revisionProperties = subversionClient.getRevisionProperties(baseURL, revisionInstance);
        }
        catch (ClientException svne){
            LOG.error("Error at getting the content or properties for id: " + id, svne);
        } finally {
            subversionClientPool.returnObject(subversionClient);
        }

        Content content = createContent(id, revision, revisionProperties, body);

        setProperties(content, revisionProperties, revision,"Add" ,"File");

        return content;
    }

    /**
     * Takes the last-modified time from svn:date, or from the current time if it is absent. A null
     * body gives null as the constructor's third argument; otherwise it passes the revision number
     * as text (revision 42 gives "42").
     */
    private Content createContent(String id, long revision, Map<String, String> revisionProperties, byte[] body) {
        Date lastModifiedDate;
        Content content;
        String commitDate = revisionProperties.get("svn:date");
        if (commitDate == null) {
            LOG.error("No commit date fetched for {}, using the current timestamp", id);
            lastModifiedDate = Calendar.getInstance().getTime();
        } else {
            lastModifiedDate = dateFormatter.parseDateTime(commitDate).toDate();
        }
        if (body == null) {
            content = new Content(id, lastModifiedDate.getTime(), null, body);
        } else {
            content = new Content(id, lastModifiedDate.getTime(), String.valueOf(revision), body);
        }
        // The parsed date is also stored as a typed Date field, next to the numeric time passed to
        // the constructor.
        content.setField(new Content.Field("svn:date_dt", lastModifiedDate, Date.class));

        return content;
    }

    /**
     * Missing author or log entries are stored as null values, not skipped.
     */
    private void setProperties(Content content, Map<String, String> revisionProperties, long revision, String action, String type) {

        content.setString("svn:author_s", revisionProperties.get("svn:author"));
        content.setString("svn:log_t", revisionProperties.get("svn:log"));
        content.setLong("svn:revision_l", revision);
        content.setString("svn:action_s", action);
        content.setString("svn:type_s", type);
    }

    /**
     * Repeats the date logic of createContent because embedded items are built by their own
     * constructor and get the date only through this field.
     */
    private void setEmbeddedProperties(EmbeddedContent content, Map<String, String> revisionProperties, long revision, String action, String type) {

        Date lastModifiedDate;
        String commitDate = revisionProperties.get("svn:date");

        if(commitDate == null) {
            LOG.error("No commit date fetched for embedded content {}, using the current timestamp", content.getID());
            lastModifiedDate = Calendar.getInstance().getTime();
        } else {
            lastModifiedDate = dateFormatter.parseDateTime(commitDate).toDate();
        }

        content.setField(new Content.Field("svn:date_dt", lastModifiedDate, Date.class));
        content.setString("svn:author_s", revisionProperties.get("svn:author"));
        content.setString("svn:log_t", revisionProperties.get("svn:log"));
        content.setLong("svn:revision_l", revision);
        content.setString("svn:action_s", action);
        content.setString("svn:type_s", type);
    }

    public String buildLink(String url, long revision) {
        return url + "#rev" + revision;
    }

    /**
     * Sorts each changed path of one revision into the wrapper's four lists by action and node
     * kind. One client is borrowed for the whole call to find the repository root, which is
     * prefixed to every changed path.
     */
    public void buildChangePaths(String url, long revision, ChangePath[] changePaths, SubversionWrapper subversionWrapper) {

        if (changePaths == null) {
            return;
        }

        SubversionClient subversionClient = null;

        try {
            subversionClient = subversionClientPool.borrowObject();

            String repositoryRoot = subversionClient.getURLInformation(url).getReposRootUrl();

            for (ChangePath changePath : changePaths) {
                List<String> urlsList = null;
                char action = changePath.getAction();
                boolean added = false;

                // A, M and R set added and then fall through into the D branch, which shares the
                // node-kind logic; for D, added stays false and the path lands in a deleted list.
                switch (action){
                    case 'A':
                    case 'M':
                    case 'R':
                        added = true;
                    case 'D':
                        int nodeKind = changePath.getNodeKind();
                        if(nodeKind == org.tigris.subversion.javahl.NodeKind.dir){
                            urlsList = added ? subversionWrapper.addedDirectoryURLs : subversionWrapper.deletedDirectoryURLs;
                        }
                        else if (nodeKind == org.tigris.subversion.javahl.NodeKind.file){
                            urlsList = added ? subversionWrapper.addedFileURLs : subversionWrapper.deletedFileURLs;
                        }
                        else{
                            LOG.error("Unknown svn node kind {} for URL {}", nodeKind, url);
                            // This break leaves the switch, so a path of unknown kind is logged
                            // and left out of every list.
                            break;
                        }
                        urlsList.add(repositoryRoot + changePath.getPath() + "#rev" + revision);
                        break;
                    default:
                        LOG.error("Unknow svn action: " + action);
                        break;
                }
            }
        } catch (Exception e) {
            LOG.error("Exception at getting change paths for revision " + revision);
        } finally {
            // subversionClient is still null here if borrowObject itself threw.
            if (subversionClient != null) {
                subversionClientPool.returnObject(subversionClient);
            }
        }
    }

    @Override
    public void validateConfig(CrawlConfig.View config) throws CrawlConfigException {

        String[] startLinks = config.getGlobalStringArray("startLinks", null);

        String subversionNativeLibraryPath = config.getString("subversion_native_library");
        if (subversionNativeLibraryPath == null || subversionNativeLibraryPath.isEmpty()) {
            throw new CrawlConfigException("subversion_native_library", "Subversion JavaHL library path must not be empty, " +
                    "fill the path where 'libsvnjavahl-1.so' is.");
        }

        long batchSize = config.getLong("subversion_batch_size");
        if (batchSize <= 0) {
            throw new CrawlConfigException("subversion_batch_size", "Batch Size value must be > 0");
        }


        String configurationDirectory = config.getString("subversion_configuration_directory");
        validateConfigDirectory(configurationDirectory);


        InputStream svnVersionInputStream = getClass().getClassLoader().getResourceAsStream("SVNVersion");
        if (svnVersionInputStream == null) {
            throw new CrawlConfigException(" SVNVersion resource", "The SVNVersion resource has not been loaded");
        }
        try {
            setJavaHLVersion(svnVersionInputStream);
        } catch (IOException e) {
            throw new CrawlConfigException("SVNVersion resource", e.getMessage());
        }

        SubversionClientImpl subversionClient = new SubversionClientImpl();
        try {
            subversionClient.connect(config.getString("subversion_username"), config.getString("subversion_password"),
                    subversionNativeLibraryPath, configurationDirectory, javahlVersion);

            validateLinks(startLinks, subversionClient);

        } catch (ClientException e) {

            // Connection and link-lookup ClientExceptions are all reported under the
            // configuration-directory key.
            throw new CrawlConfigException("subversion_configuration_directory", e.getMessage());

        } finally{
            subversionClient.shutdown();
        }
    }

    private void validateLinks(String[] startLinks, SubversionClient subversionClient) throws CrawlConfigException  {

        Set<String> linksSet = new TreeSet<String>();
        for (String startLink : startLinks) {
            // The regex adds a slash only when the last character is not one; an empty string has
            // no last character, so it stays empty and trips the next check.
            startLink = startLink.trim().replaceFirst("([^/])$", "$1/");
            if (startLink.isEmpty()) {
                throw new CrawlConfigException("startLinks", "StartLinks must not be empty");
            }else if (linksSet.contains(startLink)) {
                throw new CrawlConfigException("startLinks", "Duplicated startlink: " + startLink);
            }
            linksSet.add(startLink);
        }

        for (String startLink : startLinks) {
            try {
                // Queries the configured strings as given, not the trimmed and slash-terminated
                // forms held in linksSet.
                Info2 urlInformation = subversionClient.getURLInformation(startLink);
                if (urlInformation.getKind() != org.tigris.subversion.javahl.NodeKind.dir) {
                    throw new CrawlConfigException("startLinks", "StartLinks should be links to directories");
                }
            } catch (ClientException e) {
                throw new CrawlConfigException("startLinks", "Error at getting information of url: " + startLink, e);
            }
        }

        Iterator<String> linksIterator = linksSet.iterator();
        String baseLink = linksIterator.next();
        while (linksIterator.hasNext()) {
            String currentStartLink = linksIterator.next();
            if (currentStartLink.startsWith(baseLink)) {
                throw new CrawlConfigException("startLinks", currentStartLink + " is contained in " + baseLink);
            }
            baseLink = currentStartLink;
        }
    }

    private void validateConfigDirectory(String configurationDirectory) throws CrawlConfigException {
        // A null or empty value passes, meaning no configuration directory was set.
        if (configurationDirectory != null && !configurationDirectory.isEmpty()) {
            File configDirectory = new File(configurationDirectory);
            if (!configDirectory.exists()) {
                throw new CrawlConfigException("subversion_configuration_directory", "Configuration Directory does not exist");
            }
        }
    }

    private void setJavaHLVersion(InputStream svnVersionInputStream) throws IOException {
        try{
            // Reads the whole resource as UTF-8 and trims it, dropping any trailing newline.
            javahlVersion = IOUtils.toString(svnVersionInputStream, "UTF-8").trim();
            LOG.info("Using Subversion JavaHL version: " + javahlVersion);
        }
        finally {
            if (svnVersionInputStream != null) {
                svnVersionInputStream.close();
            }
        }
    }
}
