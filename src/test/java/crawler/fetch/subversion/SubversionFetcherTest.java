/*
 * Tests the Subversion fetcher against a real repository that the command-line tools build once
 * per class in a temporary folder, and that a single shared fetcher reads through file URLs. The
 * setup commits three revisions, pins the date of r2 and then initialises the fetcher. Each test
 * then either validates a configuration, or fetches start links, revision ids and file ids and
 * checks the Content that comes back. All configurations come from config(), which sets a batch
 * size of two and carries the one shared controller. Changing that controller's status therefore
 * reaches the fetcher, so a test that stops it must set it back.
 */
package crawler.fetch.subversion;

import crawler.common.Content;
import crawler.common.EmbeddedContent;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.subversion.exception.UnmatchedSVNPatternException;
import crawler.control.CrawlController;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTimeZone;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Crawls a throwaway repository made with Debian's Subversion tools, through the fetcher as the host calls it:
 * r1 adds trunk with a.txt, docs/notes.txt and old/x.txt, and trunk-old; r2 changes a.txt and adds branches with b.txt;
 * r3 deletes old and docs/notes.txt. r2 is dated 2010-03-22T14:38:01.770233Z.
 */
public class SubversionFetcherTest {

    /**
     * As a class rule the folder exists before createRepository runs and is removed after
     * shutdown.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static String repository;
    /**
     * Every view that config() builds carries this controller, so setting it to STOPPED reaches
     * the fetcher initialised in createRepository.
     */
    private static CrawlController crawlController = new CrawlController();
    /**
     * Initialised once in createRepository and shared by every test; refusal checks use fresh
     * instances instead.
     */
    private static SubversionFetcher fetcher = new SubversionFetcher();

    @BeforeClass
    public static void createRepository() throws Exception {
        repository = "file://" + folder.getRoot() + "/repo";
        run("svnadmin", "create", folder.getRoot() + "/repo");
        // Each svnmucc call is one commit, so the three calls make r1, r2 and r3 in this order.
        svnmucc("-m", "Initial import", "mkdir", "trunk", "put", file("v1", "hello v1"), "trunk/a.txt",
                "mkdir", "trunk/docs", "put", file("notes", "notes"), "trunk/docs/notes.txt",
                "mkdir", "trunk/old", "put", file("gone", "gone"), "trunk/old/x.txt", "mkdir", "trunk-old");
        svnmucc("-m", "Change a, add branches", "put", file("v2", "hello v2"), "trunk/a.txt",
                "mkdir", "branches", "put", file("code", "code"), "branches/b.txt");
        svnmucc("-m", "Delete old and notes", "rm", "trunk/old", "rm", "trunk/docs/notes.txt");
        // Fixes the date of r2, so the date checked in the revision test does not depend on when
        // the test runs.
        run("svnadmin", "setrevprop", folder.getRoot() + "/repo", "-r", "2", "svn:date",
                file("date", "2010-03-22T14:38:01.770233Z"));
        // Runs after all commits, so the fetcher sees a repository that already has three
        // revisions.
        fetcher.init(config("startLinks", repository + "/trunk," + repository + "/branches"));
    }

    @AfterClass
    public static void shutdown() {
        fetcher.shutdown();
    }

    @Test
    public void validateConfigPassesAGoodConfigurationAndRefusesEachBadSetting() throws Exception {
        String trunk = repository + "/trunk";
        // Three sibling directories pass: trunk-old starts with the same letters as trunk but is
        // not inside it.
        fetcher.validateConfig(config("startLinks", trunk + "," + repository + "/branches," + repository + "/trunk-old"));
        // Each refusal starts from the defaults of config() and changes one setting, then looks
        // for the message fragment.
        assertRefused("Subversion JavaHL library path must not be empty", "startLinks", trunk, "subversion_native_library", "");
        assertRefused("Batch Size value must be > 0", "startLinks", trunk, "subversion_batch_size", "0");
        assertRefused("Configuration Directory does not exist", "startLinks", trunk,
                "subversion_configuration_directory", folder.getRoot() + "/none");
        // split with a limit of -1 keeps the trailing entry, so this gives trunk and a blank link.
        assertRefused("StartLinks must not be empty", "startLinks", trunk + ", ");
        assertRefused("Duplicated startlink: " + trunk, "startLinks", trunk + "," + trunk);
        assertRefused("StartLinks should be links to directories", "startLinks", trunk + "/a.txt");
        // The message compares paths with trailing slashes, so only trunk/docs is reported, and
        // trunk-old is not.
        assertRefused(trunk + "/docs/ is contained in " + trunk + "/", "startLinks",
                trunk + "," + repository + "/trunk-old," + trunk + "/docs");
        assertRefused("Error at getting information of url: " + repository + "/none", "startLinks", repository + "/none");
    }

    @Test
    public void startLinkGivesTheRevisionsThatTouchedItInBatches() throws Exception {
        // With batches of two, r0–r1 yields rev1 and r2–r3 yields rev2 and rev3; each link is the
        // start link plus #revN.
        assertEquals(Arrays.asList(repository + "/trunk/#rev1", repository + "/trunk/#rev2", repository + "/trunk/#rev3"),
                fetcher.fetch(repository + "/trunk/", 0, null).getLinks());
        // branches appears in r2: the batch of r0 and r1 fails and is skipped
        assertEquals(Arrays.asList(repository + "/branches/#rev2"), fetcher.fetch(repository + "/branches/", 0, null).getLinks());
        // Stopping the shared controller makes the fetch return no links; the finally block
        // restores RUNNING for the other tests.
        crawlController.setCrawlControllerStatus(CrawlController.Status.STOPPED);
        try {
            assertEquals(0, fetcher.fetch(repository + "/trunk/", 0, null).getLinks().size());
        } finally {
            crawlController.setCrawlControllerStatus(CrawlController.Status.RUNNING);
        }
    }

    @Test
    public void revisionGivesItsPropertiesFileLinksAndEmbeddedDirectoriesAndDeletedFiles() throws Exception {
        DateTimeZone defaultZone = DateTimeZone.getDefault();
        // The default Joda zone is JVM-wide, so it is set to +9 hours only around the fetch and
        // then restored.
        DateTimeZone.setDefault(DateTimeZone.forOffsetHours(9));
        Content revision;
        try {
            revision = fetcher.fetch(repository + "/trunk/#rev2", 0, null);
        } finally {
            DateTimeZone.setDefault(defaultZone);
        }
        assertEquals("alice", revision.getField("svn:author_s").value);
        assertEquals("Change a, add branches", revision.getField("svn:log_t").value);
        // the commit date is UTC whatever the host's time zone
        assertEquals(Date.from(Instant.parse("2010-03-22T14:38:01.770Z")), revision.getField("svn:date_dt").value);
        // The revision number comes back as a Long, so the expected value must be 2L rather than
        // 2.
        assertEquals(2L, revision.getField("svn:revision_l").value);
        assertEquals("Revision", revision.getField("svn:type_s").value);
        // There is one link for each file changed in r2, including files outside the trunk start
        // link, each tagged #rev2.
        assertEquals(Arrays.asList(repository + "/branches/b.txt#rev2", repository + "/trunk/a.txt#rev2"), revision.getLinks());
        // Directories changed in the revision come back as embedded documents rather than links.
        assertEmbedded(revision, 0, repository + "/branches#rev2", "Add", "Directory");

        revision = fetcher.fetch(repository + "/trunk/#rev3", 0, null);
        // r3 only deletes, so it gives no links, and both the deleted directory and the deleted
        // file become embedded entries.
        assertEquals(0, revision.getLinks().size());
        assertEmbedded(revision, 0, repository + "/trunk/old#rev3", "Delete", "Directory");
        assertEmbedded(revision, 1, repository + "/trunk/docs/notes.txt#rev3", "Delete", "File");
    }

    @Test
    public void fileLinkGivesItsContentAtThatRevision() throws Exception {
        Content file = fetcher.fetch(repository + "/trunk/a.txt#rev1", 0, null);
        // The body is the content at r1, not the "hello v2" committed in r2.
        assertEquals("hello v1", new String(file.getBody()));
        // The signature is the revision number as text, which the next test passes back.
        assertEquals("1", file.getSignature());
        assertEquals("alice", file.getField("svn:author_s").value);
        assertEquals(1L, file.getField("svn:revision_l").value);
        assertEquals("Add", file.getField("svn:action_s").value);
        assertEquals("File", file.getField("svn:type_s").value);
        // a file deleted in that revision has no content
        assertNull(fetcher.fetch(repository + "/trunk/docs/notes.txt#rev3", 0, null).getBody());
    }

    @Test
    public void idWithSignatureIsUnmodifiedAndIdWithoutRevisionIsRefused() throws Exception {
        // Passing signature "1" for the same id gives an Unmodified status instead of a fetched
        // body.
        assertEquals("Unmodified", fetcher.fetch(repository + "/trunk/a.txt#rev1", 0, "1").getStatus());
        try {
            // An id with no #rev part is refused; fail() runs only if no exception is thrown.
            fetcher.fetch(repository + "/trunk/a.txt", 0, null);
            fail();
        } catch (UnmatchedSVNPatternException expected) {
        }
    }

    private static void assertEmbedded(Content revision, int index, String id, String action, String type) {
        // index is the position in the list of embedded documents, so the order of the entries
        // matters.
        EmbeddedContent embeddedContent = revision.getEmbeddedContent().get(index);
        assertEquals(id, embeddedContent.getID());
        assertEquals(action, embeddedContent.getField("svn:action_s").value);
        assertEquals(type, embeddedContent.getField("svn:type_s").value);
    }

    private static void assertRefused(String message, String... settings) {
        try {
            // A fresh fetcher is used so that the shared one is left as it is. contains is used
            // because CrawlConfigException puts the key and ": " before the message.
            new SubversionFetcher().validateConfig(config(settings));
            fail("not refused: " + message);
        } catch (CrawlConfigException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    /**
     * @return a configuration with a batch size smaller than the repository's revisions, changed by the given keys and values
     */
    private static CrawlConfig.View config(String... settings) {
        Map<String, String> map = new HashMap<>();
        // Every /usr/lib subfolder that holds the JavaHL library sets the path, and the last one
        // listed wins. If none holds it, the key stays unset.
        for (File directory : new File("/usr/lib").listFiles()) {
            if (new File(directory, "jni/libsvnjavahl-1.so").exists()) {
                map.put("subversion_native_library", directory + "/jni/libsvnjavahl-1.so");
            }
        }
        // Two is less than the four revisions r0–r3, so start links are read in more than one
        // batch.
        map.put("subversion_batch_size", "2");
        map.put("fetchThreads", "1");
        // The settings come as key, value pairs that override the defaults, e.g.
        // "subversion_batch_size", "0".
        for (int i = 0; i < settings.length; i += 2) {
            map.put(settings[i], settings[i + 1]);
        }
        return new CrawlConfig.View(map, crawlController);
    }

    private static String file(String name, String text) throws Exception {
        // Writes the text to a file in the folder root and returns its path, which svnmucc put and
        // setrevprop read.
        return Files.write(folder.getRoot().toPath().resolve(name), text.getBytes()).toString();
    }

    private static void svnmucc(String... actions) throws Exception {
        // -U makes every path in the actions relative to the repository root, and each commit is
        // recorded under the given username.
        List<String> command = new ArrayList<>(Arrays.asList("svnmucc", "--username", "alice", "-U", repository));
        command.addAll(Arrays.asList(actions));
        run(command.toArray(new String[0]));
    }

    private static void run(String... command) throws Exception {
        // The tools' output goes to the test's console. A non-zero exit status fails the
        // assertion, and so stops the setup.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}
