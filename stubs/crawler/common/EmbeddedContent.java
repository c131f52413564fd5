package crawler.common;

/**
 * Plain stand-in for the host's embedded document, a document carried inside another one: the host,
 * the Lucidworks connectors framework, is not served anywhere.
 */
public class EmbeddedContent extends Content {

    public EmbeddedContent(String id, byte[] body) {
        super(id, 0, null, body);
    }
}
