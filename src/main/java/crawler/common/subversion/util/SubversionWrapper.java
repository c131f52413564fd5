package crawler.common.subversion.util;

import java.util.List;
import java.util.Map;

/**
 * Subversion Wrapper class, it stores the information crawled from Subversion.
 *
 */
public class SubversionWrapper {  

  public List<String> revisionsList;
  public List<String> addedFileURLs;
  public List<String> addedDirectoryURLs;
  public List<String> deletedFileURLs;
  public List<String> deletedDirectoryURLs;
  public Map<String, String> revisionProperties;

}
