/*
 * Read-only holder for a cloud user's id and three Boolean account-state flags. With no setters,
 * only serialization or reflection can fill them, and each getter may return null.
 */
package mobi.valdalia.cloud.model;

import java.io.Serializable;

// The cloud user of the server's JSON.
public class BcbUser implements Serializable {

    private static final long serialVersionUID = 2154407711390868291L;

    private Long userId;
    private Boolean accountNonExpired;
    private Boolean accountNonLocked;
    private Boolean credentialsNonExpired;

    public Long getUserId() {
        return userId;
    }

    public Boolean isAccountNonExpired() {
        return accountNonExpired;
    }

    public Boolean isAccountNonLocked() {
        return accountNonLocked;
    }

    public Boolean isCredentialsNonExpired() {
        return credentialsNonExpired;
    }
}
