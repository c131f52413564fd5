package com.lucidworks;

/**
 * Plain stand-in for the host's constants: the host, the Lucidworks connectors framework, is not served anywhere.
 */
public class Constants {

    /**
     * The folder of the host's connectors application, where the host's distribution keeps its plug-ins' binaries
     */
    public static final String CONNECTORS_APP_DIR = System.getProperty("connectors.app.dir", System.getProperty("user.dir"));

    public static final boolean IS_WINDOWS = System.getProperty("os.name").startsWith("Windows");

    public static final boolean IS_UNIX = !IS_WINDOWS;
}
