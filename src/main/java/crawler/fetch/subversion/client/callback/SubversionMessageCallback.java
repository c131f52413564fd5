/*
 * Gathers the entries of a JavaHL log call into a SubversionWrapper, in one of two modes. In
 * listing mode each revision is turned into a link by the fetcher and appended to revisionsList.
 * In discovery mode each entry's properties and changed paths go to the fetcher, which fills the
 * added and deleted lists, and the shared latch is counted down.
 */
package crawler.fetch.subversion.client.callback;

import crawler.common.subversion.util.SubversionWrapper;
import crawler.fetch.subversion.SubversionFetcher;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tigris.subversion.javahl.ChangePath;
import org.tigris.subversion.javahl.LogMessageCallback;

public class SubversionMessageCallback implements LogMessageCallback {
    /**
     * Fixed at construction; picks which lists are replaced and which branch each entry takes.
     */
    boolean discoverPath;
    String originalUrl;
    CountDownLatch countDown;
    AtomicBoolean stop;
    SubversionFetcher fetcher;
    SubversionWrapper subversionWrapper;

    public SubversionMessageCallback(boolean discoverPath, String originalUrl, CountDownLatch countDown, SubversionWrapper subversionWrapper, SubversionFetcher fetcher) {
        this.discoverPath = discoverPath;
        this.originalUrl = originalUrl;
        this.countDown = countDown;
        this.fetcher = fetcher;

        this.stop = new AtomicBoolean(false);

        this.subversionWrapper = subversionWrapper;
        // Only the chosen mode's lists get new empty instances, so the other mode's lists keep
        // whatever they held.
        if(!discoverPath) {
            subversionWrapper.revisionsList = new ArrayList<>();
        } else {
            subversionWrapper.addedFileURLs = new ArrayList<>();
            subversionWrapper.addedDirectoryURLs = new ArrayList<>();

            subversionWrapper.deletedFileURLs = new ArrayList<>();
            subversionWrapper.deletedDirectoryURLs = new ArrayList<>();
        }
    }

    /**
     * This is called by the API to process information about the item being read.
     * This may be called more than once.
     * @param changePaths - changed paths
     * @param revision - revision
     * @param revprops  - revision properties
     * @param hasChildren - has children
     */
    @Override
    public void singleMessage (ChangePath[] changePaths, long revision, Map revprops, boolean hasChildren){
        if(!discoverPath) {
            String revisionURL = fetcher.buildLink(originalUrl, revision);
            subversionWrapper.revisionsList.add(revisionURL);
        } else {
            try {
                // Overwritten on each entry, so after several entries only the last revision's
                // properties remain.
                subversionWrapper.revisionProperties = revprops;
                fetcher.buildChangePaths(originalUrl, revision, changePaths, subversionWrapper);
            } finally {
                // Counting down in finally means a waiting thread is released even if building the
                // change paths throws; listing mode never counts down.
                countDown.countDown();
            }
        }
    }
}
