/*
 * Loads a fixed, ordered set of native Subversion and support libraries from a plugin assets
 * folder into the JVM, choosing the set by operating system and a JavaHL version string. The
 * public entry point checks the version and picks the Windows or Unix path. A version-specific
 * method then builds a folder path, calls System.load for each file in turn, and finally records
 * the JavaHL library path in a system property. The only state touched is the JVM's loaded-library
 * table and system properties, so the entry point should run before any code that needs those
 * libraries or reads that property.
 */
package crawler.common.subversion.util;

import com.lucidworks.Constants;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubversionConnectorBinariesLoader {

  /**
   * Root folder holding one subfolder per platform and version; with "/" as separator it is
   * CONNECTORS_APP_DIR followed by "/plugins/lucid.subversion/assets".
   */
  private static final String JAVAHL_DATA_DIR =
      Constants.CONNECTORS_APP_DIR + File.separator + "plugins" + File.separator + "lucid.subversion"
          + File.separator + "assets";

  private static final Logger LOG = LoggerFactory.getLogger(SubversionConnectorBinariesLoader.class);

  public SubversionConnectorBinariesLoader() {
  }

  /**
   * Entry point. If the platform is neither Windows nor Unix, nothing is loaded and nothing is
   * logged. Any UnsatisfiedLinkError from a missing or incompatible file reaches the caller. A
   * second call repeats the same loads, which the JVM ignores for paths already loaded in this
   * class loader, and sets the property again.
   */
  public static void loadBinaries(String javahlVersion) {

    // Null and empty versions are stopped here, so the helpers below can call equals on the string
    // without a null check.
    if (javahlVersion != null && !javahlVersion.isEmpty()) {

      if (Constants.IS_WINDOWS) {
        loadBinariesWindows(javahlVersion);
      } else if (Constants.IS_UNIX) {
        loadBinariesLinux(javahlVersion);
      }
    } else {
      // Only this case is logged; a non-empty version that matches neither constant passes through
      // the helpers without any message.
      LOG.error("Subversion JavaHL Version not provided, " + SubversionConstants.SUBVERSION_BINARIES_FUSION
          + " will not be loaded");
    }
  }

  private static void loadBinariesWindows(String javahlVersion) {

    // The first constant is compared case-sensitively and the second case-insensitively, so only
    // the second branch accepts a value in different letter case.
    if (javahlVersion.equals(SubversionConstants.SUBVERSION_JAVAHL_VERSION_1810)) {
      loadBinariesWindows1810();
    } else if (javahlVersion.equalsIgnoreCase(SubversionConstants.SUBVERSION_JAVAHL_VERSION_1611)) {
      loadBinariesWindows1623();
    }
  }

  private static void loadBinariesLinux(String javahlVersion) {

    if (javahlVersion.equals(SubversionConstants.SUBVERSION_JAVAHL_VERSION_1810)) {
      loadBinariesLinux1810();
    } else if (javahlVersion.equalsIgnoreCase(SubversionConstants.SUBVERSION_JAVAHL_VERSION_1611)) {
      loadBinariesLinux1611();
    }
  }

  private static void loadBinariesWindows1623() {
    // Example: on Windows the folder is JAVAHL_DATA_DIR + "\windows_svn_" + the 1623 constant.
    // Every file below is loaded from it by absolute path, as System.load requires.
    String binariesPath = JAVAHL_DATA_DIR + File.separator + "windows_svn_"
        + SubversionConstants.SUBVERSION_JAVAHL_VERSION_1623;

    // The list puts base libraries such as zlib and APR before the libsvn libraries that build on
    // them. Keep that ordering when adding or moving files, since a library loaded ahead of what
    // it links against can fail to load.
    System.load(binariesPath + File.separator + "zlib1.dll");
    System.load(binariesPath + File.separator + "libapr-1.dll");
    System.load(binariesPath + File.separator + "libapriconv-1.dll");
    System.load(binariesPath + File.separator + "libaprutil-1.dll");
    System.load(binariesPath + File.separator + "libeay32.dll");
    System.load(binariesPath + File.separator + "libsasl.dll");
    System.load(binariesPath + File.separator + "libsvn_subr-1.dll");
    System.load(binariesPath + File.separator + "libsvn_diff-1.dll");
    System.load(binariesPath + File.separator + "libsvn_delta-1.dll");
    System.load(binariesPath + File.separator + "libsvn_fs-1.dll");
    System.load(binariesPath + File.separator + "libsvn_repos-1.dll");
    System.load(binariesPath + File.separator + "libsvn_wc-1.dll");
    System.load(binariesPath + File.separator + "MSVCP100.dll");
    System.load(binariesPath + File.separator + "MSVCR100.DLL");
    System.load(binariesPath + File.separator + "ssleay32.dll");
    System.load(binariesPath + File.separator + "libsvn_ra-1.dll");
    System.load(binariesPath + File.separator + "libsvn_client-1.dll");
    // Set last, so the property exists only once every load above has succeeded. The JavaHL
    // library itself is not loaded here; only its absolute path is published for code that reads
    // this property.
    System.setProperty("subversion.native.library", binariesPath + File.separator + "libsvnjavahl-1.dll");
  }

  private static void loadBinariesWindows1810() {
    String binariesPath = JAVAHL_DATA_DIR + File.separator + "windows_svn_"
        + SubversionConstants.SUBVERSION_JAVAHL_VERSION_1810;

    System.load(binariesPath + File.separator + "zlib1.dll");
    System.load(binariesPath + File.separator + "libapr-1.dll");
    System.load(binariesPath + File.separator + "libapriconv-1.dll");
    System.load(binariesPath + File.separator + "libaprutil-1.dll");
    System.load(binariesPath + File.separator + "libeay32.dll");
    System.load(binariesPath + File.separator + "libsasl.dll");
    System.load(binariesPath + File.separator + "libsvn_subr-1.dll");
    System.load(binariesPath + File.separator + "libsvn_diff-1.dll");
    System.load(binariesPath + File.separator + "libsvn_delta-1.dll");
    System.load(binariesPath + File.separator + "libsvn_fs-1.dll");
    System.load(binariesPath + File.separator + "libsvn_repos-1.dll");
    System.load(binariesPath + File.separator + "libsvn_wc-1.dll");
    System.load(binariesPath + File.separator + "MSVCP100.dll");
    System.load(binariesPath + File.separator + "MSVCR100.DLL");
    System.load(binariesPath + File.separator + "ssleay32.dll");
    System.load(binariesPath + File.separator + "libsvn_ra-1.dll");
    System.load(binariesPath + File.separator + "libsvn_client-1.dll");
    System.setProperty("subversion.native.library", binariesPath + File.separator + "libsvnjavahl-1.dll");
  }

  /**
   * Unix set for the 1810 constant. File names carry full version suffixes, so each must match the
   * file in the assets folder exactly or System.load throws.
   */
  private static void loadBinariesLinux1810() {
    String binariesPath = JAVAHL_DATA_DIR + File.separator + "linux_svn_"
        + SubversionConstants.SUBVERSION_JAVAHL_VERSION_1810;

    System.load(binariesPath + File.separator + "libz.so.1.2.8");
    System.load(binariesPath + File.separator + "libstdc++.so.6.0.3");
    System.load(binariesPath + File.separator + "libexpat.so.0.5.0");
    System.load(binariesPath + File.separator + "libcrypto.so.1.0.0");
    System.load(binariesPath + File.separator + "libssl.so.1.0.0");
    System.load(binariesPath + File.separator + "libapr-1.so.0.5.1");
    System.load(binariesPath + File.separator + "libaprutil-1.so.0.5.4");
    System.load(binariesPath + File.separator + "libsasl2.so.2.0.23");
    System.load(binariesPath + File.separator + "libsvn_subr-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_diff-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_delta-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_fs_util-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_fs_fs-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_fs-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_repos-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_wc-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libgdbm.so.3.0.0");
    System.load(binariesPath + File.separator + "libserf-1.so.1.3.0");
    System.load(binariesPath + File.separator + "libsvn_ra_serf-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_ra_svn-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_ra_local-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_ra-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_client-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libldap-2.4.so.2.10.3");
    System.load(binariesPath + File.separator + "libldap_r-2.4.so.2.10.3");

    // As on Windows, this runs only after all twenty-five loads above complete without error; a
    // failure partway leaves the earlier libraries loaded and the property unset.
    System.setProperty("subversion.native.library", binariesPath + File.separator + "libsvnjavahl-1.so.0.0.0");
  }

  /**
   * Unix set for the 1611 constant, with its own folder and list. For example, it loads libneon
   * and libsvn_ra_neon where the 1810 list has libserf and libsvn_ra_serf, and it adds libsqlite3,
   * libdb and libsvn_fs_base.
   */
  private static void loadBinariesLinux1611() {
    String binariesPath = JAVAHL_DATA_DIR + File.separator + "linux_svn_"
        + SubversionConstants.SUBVERSION_JAVAHL_VERSION_1611;
    System.load(binariesPath + File.separator + "libsqlite3.so.0.8.6");
    System.load(binariesPath + File.separator + "libz.so.1.2.3");
    System.load(binariesPath + File.separator + "libstdc++.so.6.0.13");
    System.load(binariesPath + File.separator + "libexpat.so.1.5.2");
    System.load(binariesPath + File.separator + "libfreebl3.so");
    System.load(binariesPath + File.separator + "libcrypt-2.12.so");
    System.load(binariesPath + File.separator + "libapr-1.so.0.3.9");
    System.load(binariesPath + File.separator + "libdb-4.7.so");
    System.load(binariesPath + File.separator + "libaprutil-1.so.0.3.9");
    System.load(binariesPath + File.separator + "libsasl2.so.2.0.23");
    System.load(binariesPath + File.separator + "libsvn_subr-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_diff-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_delta-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_fs_util-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_fs_fs-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_fs_base-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_fs-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_repos-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_wc-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libgdbm.so.2.0.0");
    System.load(binariesPath + File.separator + "libsvn_ra_svn-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_ra_local-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libpakchois.so.0.1.0");
    System.load(binariesPath + File.separator + "libproxy.so.0.0.0");
    System.load(binariesPath + File.separator + "libneon.so.27.2.3");
    System.load(binariesPath + File.separator + "libsvn_ra_neon-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_ra-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_client-1.so.0.0.0");
    // Reached only after all twenty-eight loads above succeed, so a missing file leaves this
    // property unset.
    System.setProperty("subversion.native.library", binariesPath + File.separator + "libsvnjavahl-1.so.0.0.0");
  }
}
