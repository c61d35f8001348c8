/*
 * Read-only holder for a content id, a title and a text body. With no setters, only serialization
 * or reflection can fill the fields.
 */
package mobi.valdalia.cloud.model;

import java.io.Serializable;

// A content page of the server's JSON.
public class Content implements Serializable {

    private static final long serialVersionUID = -6377912214520183906L;

    private Long contentId;
    private String title;
    private String content;

    public Long getContentId() {
        return contentId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
