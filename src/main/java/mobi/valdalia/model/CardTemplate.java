/*
 * Serializable holder for one card template. Each setter stores its argument as given; templateId
 * is a primitive long and reads 0 until set, while every String field reads null.
 */
package mobi.valdalia.model;

import java.io.Serializable;

// One row of the card_templates table.
public class CardTemplate implements Serializable {

    /**
     * Java serialization compares this value on reading, so keep it while fields are only added.
     */
    private static final long serialVersionUID = 6049328571904317421L;

    private long templateId;
    private String name;
    private String type;
    private String archiveUrl;
    private String bitmapUrl;

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getArchiveUrl() {
        return archiveUrl;
    }

    public void setArchiveUrl(String archiveUrl) {
        this.archiveUrl = archiveUrl;
    }

    public void setBitmapUrl(String bitmapUrl) {
        this.bitmapUrl = bitmapUrl;
    }
}
