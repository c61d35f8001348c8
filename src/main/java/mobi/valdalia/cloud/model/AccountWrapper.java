/*
 * Account model with a sentinel no-sync ID and a personal-type check.
 */
package mobi.valdalia.cloud.model;

import java.io.Serializable;

public class AccountWrapper extends Account implements Serializable {

    public static final Long NO_SYNC_ACCOUNT_ID = (long) -1;

    private static final long	serialVersionUID	= -1844177250;


    /**
     * Case-insensitive, so "personal" also matches; a null type gives false, never null.
     */
    public Boolean isPersonal() {
        return super.getAccountType() != null && super.getAccountType().equalsIgnoreCase( "PERSONAL" );
    }
}
