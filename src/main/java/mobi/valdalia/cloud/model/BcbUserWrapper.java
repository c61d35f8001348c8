/*
 * Turns the user's three "non-expired" and "non-locked" flags into positive checks.
 */
package mobi.valdalia.cloud.model;

import java.io.Serializable;

public class BcbUserWrapper extends BcbUser implements Serializable {

    private static final long	serialVersionUID	= 445913083;


    /**
     * A null flag counts as expired, so only an explicit true gives false; the other two checks
     * use the same rule.
     */
    public Boolean isAccountExpired() {
        return super.isAccountNonExpired() == null || false == super.isAccountNonExpired();
    }

    public Boolean isAccountLocked() {
        return super.isAccountNonLocked() == null || false == super.isAccountNonLocked();
    }

    public Boolean isCredentialsExpired() {
        return super.isCredentialsNonExpired() == null || false == super.isCredentialsNonExpired();
    }
}
