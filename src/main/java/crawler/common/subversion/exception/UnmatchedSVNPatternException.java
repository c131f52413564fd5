/*
 * Checked exception whose message reports a URL that fails to match a given regex.
 */
package crawler.common.subversion.exception;

public class UnmatchedSVNPatternException extends Exception {

  public UnmatchedSVNPatternException(String url, String regex) {
    super("The URL " + url + "does not match the regex: " + regex);
  }

}
