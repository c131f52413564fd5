package crawler.fetch.subversion.client.impl;

import crawler.fetch.subversion.client.SubversionClient;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * Factory to manage creating and lifecycle of subversion client objects in the pool
 */
public class SubversionClientObjectFactory extends BasePooledObjectFactory<SubversionClient> {


    /**
     * Every client this factory creates connects with these same settings.
     */
    private String username;
    private String password;
    private String librariesPath;
    private String configurationDirectory;
    private String javahlVersion;
    private Class<? extends SubversionClient> clientImplementationClass;

    /**
     * Instantiates a new Subversion client object factory
     *
     * @param username            The username (Can be null)
     * @param password            The password (Can be null)
     * @param librariesPath          The special libraries path to load in "subversion.native.library" property
     * @param configurationDirectory The Subversion configuration directory (Can be null)
     */
    public SubversionClientObjectFactory(String username,
                                         String password,
                                         String librariesPath,
                                         String configurationDirectory,
                                         String javahlVersion, Class<? extends SubversionClient> clientImplementationClass) {

        // Username, password and configurationDirectory may be null; connect substitutes defaults.
        this.username = username;
        this.password = password;
        this.librariesPath = librariesPath;
        this.configurationDirectory = configurationDirectory;
        this.clientImplementationClass = clientImplementationClass;
        this.javahlVersion = javahlVersion;
    }

    /**
     * @see org.apache.commons.pool2.BasePooledObjectFactory#create()
     */
    @Override
    public SubversionClient create() throws Exception {
        // The class needs an accessible no-argument constructor. Clients are connected here, so
        // the pool only hands out connected clients, and a connect failure means no object is
        // added.
        SubversionClient subversionClient = clientImplementationClass.newInstance();
        subversionClient.connect(username, password, librariesPath, configurationDirectory, javahlVersion);
        return subversionClient;
    }

    /**
     * @see org.apache.commons.pool2.PooledObjectFactory#validateObject(org.apache.commons.pool2.PooledObject)
     */
    @Override
    public boolean validateObject(PooledObject<SubversionClient> pooledSubversionClient) {
        // Every client passes validation; no connection check is made.
        return true;
    }

    /**
     * @see org.apache.commons.pool2.PooledObjectFactory#destroyObject(org.apache.commons.pool2.PooledObject)
     */
    @Override
    public void destroyObject(PooledObject<SubversionClient> pooledSubversionClient) throws Exception {
        // Shutting down cancels any operation still running on the client being destroyed.
        if (pooledSubversionClient != null)
            pooledSubversionClient.getObject().shutdown();
    }

    /**
     * @see org.apache.commons.pool2.BasePooledObjectFactory#wrap(Object)
     */
    @Override
    public PooledObject<SubversionClient> wrap(SubversionClient subversionClient) {
        // The wrapper records the pool state and timestamps the pool uses for this client.
        return new DefaultPooledObject<>(subversionClient);
    }

}
