package crawler.common;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in for the host's document: the host, the Lucidworks connectors framework, is not served anywhere.
 * A fetcher returns one for every id, with its body, its fields, the links to fetch next and its embedded documents.
 */
public class Content {

    private final String id;
    private final long lastModified;
    private final String signature;
    private String status;
    private byte[] body;
    private List<String> links = new ArrayList<>();
    private List<EmbeddedContent> embeddedContent = new ArrayList<>();
    private final Map<String, Field> fields = new LinkedHashMap<>();

    public Content(String id, long lastModified, String signature) {
        this(id, lastModified, signature, (byte[]) null);
    }

    /**
     * A document that is not fetched again, such as "Unmodified"
     */
    public Content(String id, long lastModified, String signature, String status) {
        this(id, lastModified, signature, (byte[]) null);
        this.status = status;
    }

    public Content(String id, long lastModified, String signature, byte[] body) {
        this.id = id;
        this.lastModified = lastModified;
        this.signature = signature;
        this.body = body;
    }

    public String getID() {
        return id;
    }

    public String getSignature() {
        return signature;
    }

    public String getStatus() {
        return status;
    }

    public byte[] getBody() {
        return body;
    }

    public List<String> getLinks() {
        return links;
    }

    public void setLinks(List<String> links) {
        this.links = links;
    }

    public List<EmbeddedContent> getEmbeddedContent() {
        return embeddedContent;
    }

    public void setEmbeddedContent(List<EmbeddedContent> embeddedContent) {
        this.embeddedContent = embeddedContent;
    }

    public Field getField(String name) {
        return fields.get(name);
    }

    public void setField(Field field) {
        fields.put(field.name, field);
    }

    public void setString(String name, String value) {
        setField(new Field(name, value, String.class));
    }

    public void setLong(String name, long value) {
        setField(new Field(name, value, Long.class));
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("id: " + id + "\nsignature: " + signature + "\nlastModified: " + lastModified);
        if (status != null) {
            text.append("\nstatus: ").append(status);
        }
        for (Field field : fields.values()) {
            text.append("\n").append(field.name).append(": ").append(field.value);
        }
        text.append("\nbody: ").append(body == null ? null : new String(body, StandardCharsets.UTF_8));
        return text.append("\nlinks: ").append(links).toString();
    }

    /**
     * A named and typed value of a document
     */
    public static class Field {

        public final String name;
        public final Object value;
        public final Class<?> type;

        public Field(String name, Object value, Class<?> type) {
            this.name = name;
            this.value = value;
            this.type = type;
        }
    }
}
