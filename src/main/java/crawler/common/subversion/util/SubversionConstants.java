/*
 * Shared constants for reading Subversion history through the JavaHL binding: revision property
 * names, index field names built by appending type suffixes, a URL pattern carrying a revision
 * number, a timestamp format, candidate native library paths, and labels for actions and node
 * types.
 */
package crawler.common.subversion.util;

import org.tigris.subversion.javahl.RevisionRange;

public class SubversionConstants {

  public static final String UNDERSCORE = "_";

  public static final String AUTHOR = "svn:author";

  public static final String LOG = "svn:log";

  public static final String COMMIT_DATE = "svn:date";  

  public static final String REVISION = "svn:revision";

  public static final String COMMIT_ACTION = "svn:action";

  public static final String TYPE = "svn:type";

  public static final String SOLR_STRING_SUFFIX = "_s";

  public static final String SOLR_LONG_SUFFIX = "_l";

  public static final String SOLR_DATETIME_SUFFIX = "_dt";

  public static final String SOLR_TEXT_SUFFIX = "_t";

  public static final String SOLR_CHAR_SUFFIX = "_c";

  /**
   * Each field name is a property name plus a type suffix, so AUTHOR_STRING is "svn:author_s" and
   * REVISION_LONG is "svn:revision_l".
   */
  public static final String AUTHOR_STRING = AUTHOR + SOLR_STRING_SUFFIX;

  public static final String LOG_TEXT = LOG + SOLR_TEXT_SUFFIX;

  public static final String COMMIT_DATE_DATETIME = COMMIT_DATE + SOLR_DATETIME_SUFFIX;
  
  public static final String REVISION_LONG = REVISION + SOLR_LONG_SUFFIX;

  public static final String COMMIT_ACTION_CHAR = COMMIT_ACTION + SOLR_CHAR_SUFFIX;

  public static final String COMMIT_ACTION_STRING = COMMIT_ACTION + SOLR_STRING_SUFFIX;

  public static final String TYPE_STRING = TYPE + SOLR_STRING_SUFFIX;

  /**
   * Marker that separates a URL from its revision number in SUBVERSION_REGEX_URL.
   */
  public static final String SUBVERSION_REV = "#rev";

  /**
   * Group 1 captures everything before the marker and group 2 the decimal revision, so
   * "trunk/a#rev42" yields "trunk/a" and "42"; the greedy first group means the last marker
   * followed by digits wins.
   */
  public static final String SUBVERSION_REGEX_URL = "(.*)" + SUBVERSION_REV + "([0-9]+)";

  /**
   * Timestamp layout with six fractional-second digits and a literal trailing Z.
   */
  public static final String SUBVERSION_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'";

  /**
   * The three revision properties listed here exclude REVISION.
   */
  public static final String[] SUBVERSION_PROPERTIES = { AUTHOR, LOG, COMMIT_DATE };

  /**
   * One shared range whose start and end revisions are both null.
   */
  public static final RevisionRange SUBVERSION_REVISION_RANGE = new RevisionRange(null, null);

  /**
   * Candidate JavaHL native library locations: one Windows path and four Linux paths.
   */
  public static final String SUBVERSION_NATIVE_LIBRARY_WIN =
      "C:\\Program Files\\CollabNet\\Subversion Client\\libsvnjavahl-1.dll";
  
  public static final String SUBVERSION_NATIVE_LIBRARY_LINUX1 = "/usr/lib/jni/libsvnjavahl-1.so";
  
  public static final String SUBVERSION_NATIVE_LIBRARY_LINUX2 =
      "/opt/CollabNet_Subversion/lib/libsvnjavahl-1.so";
  
  public static final String SUBVERSION_NATIVE_LIBRARY_LINUX3 = "/usr/lib64/libsvnjavahl-1.so";
  
  public static final String SUBVERSION_NATIVE_LIBRARY_LINUX4 = 
		  "/usr/lib/x86_64-linux-gnu/jni/libsvnjavahl-1.so";
  
  public static final String SUBVERSION_BINARIES_FUSION = "fusion-svn-binaries";

  public static final String SUBVERSION_JAVAHL_VERSION_1810 = "1.8.10";
  
  public static final String SUBVERSION_JAVAHL_VERSION_1611 = "1.6.11";
  
  public static final String SUBVERSION_JAVAHL_VERSION_1623 = "1.6.23";  

  public static final int SUBVERSION_ERROR_195012 = 195012;

  /**
   * Labels for commit actions and node types.
   */
  public static final String SUBVERSION_ACTION_ADD = "Add";

  public static final String SUBVERSION_ACTION_DELETE = "Delete";

  public static final String SUBVERSION_TYPE_REVISION = "Revision";
  
  public static final String SUBVERSION_TYPE_DIRECTORY = "Directory";

  public static final String SUBVERSION_TYPE_FILE = "File";

}
