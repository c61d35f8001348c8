/*
 * Serializable holder for one card background: its id, type, background URL and dark flag. Each is
 * a nullable boxed type set through its own setter.
 */
package mobi.valdalia.model;

import java.io.Serializable;

// One row of the card_backgrounds table.
public class CardBackground implements Serializable {

    private static final long serialVersionUID = -2388562810935174067L;

    private Long backgroundId;
    private String type;
    private String backgroundUrl;
    private Boolean dark;

    public Long getBackgroundId() {
        return backgroundId;
    }

    public void setBackgroundId(Long backgroundId) {
        this.backgroundId = backgroundId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public void setBackgroundUrl(String backgroundUrl) {
        this.backgroundUrl = backgroundUrl;
    }

    /**
     * A boxed Boolean that stays null until setDark is called, so unboxing it needs a null check.
     */
    public Boolean isDark() {
        return dark;
    }

    public void setDark(Boolean dark) {
        this.dark = dark;
    }
}
