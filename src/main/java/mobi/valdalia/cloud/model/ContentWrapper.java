/*
 * Serializable content model with one extra string field, hardcodedLead, which is held alongside
 * the inherited content and can be changed only through its setter.
 */
package mobi.valdalia.cloud.model;

import java.io.Serializable;

public class ContentWrapper extends Content implements Serializable {

    private static final long	serialVersionUID	= -575697349;

    private String hardcodedLead;

    public String getHardcodedLead() {
        return hardcodedLead;
    }

    public void setHardcodedLead(String hardcodedLead) {
        this.hardcodedLead = hardcodedLead;
    }
}
