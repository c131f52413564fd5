/*
 * Checked exception whose message reports a URL lacking the groups a given regex expects.
 */
package crawler.common.subversion.exception;

public class NoRegexGroupsException extends Exception {

  public NoRegexGroupsException(String url, String regex) {
    super("The URL " + url + "does not have the expected groups of the regex: " + regex);
  }

}
