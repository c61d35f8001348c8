/*
 * Serializable holder for one cloud account: its id, type and names, two status flags, the owner
 * id, three permission flags and two Long time values. Every field is a boxed type that stays null
 * until set, so the Boolean getters can return null. nextPaymentDate and validToDate have getters
 * but no setters, so nothing in this class can give them values.
 */
package mobi.valdalia.cloud.model;

import java.io.Serializable;

// A cloud account: one row of the accounts table and the account JSON of the server.
public class Account implements Serializable {

    /**
     * A fixed version id, so serialization does not depend on a computed class hash.
     */
    private static final long serialVersionUID = 4316226195561846530L;

    private Long accountId;
    private String accountType;
    private String accountName;
    private String companyName;
    /**
     * active and valid are separate flags; this class does not derive one from the other.
     */
    private Boolean active;
    private Boolean valid;
    private Long ownerId;
    /**
     * The permission flags for edit, delete and create follow; null means not set, which is not
     * the same as false.
     */
    private Boolean canEdit;
    private Boolean canDelete;
    private Boolean canCreate;
    private Long nextPaymentDate;
    private Long validToDate;

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public Boolean isActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Boolean isValid() {
        return valid;
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public Boolean isCanEdit() {
        return canEdit;
    }

    public void setCanEdit(Boolean canEdit) {
        this.canEdit = canEdit;
    }

    public Boolean isCanDelete() {
        return canDelete;
    }

    public void setCanDelete(Boolean canDelete) {
        this.canDelete = canDelete;
    }

    public Boolean isCanCreate() {
        return canCreate;
    }

    public void setCanCreate(Boolean canCreate) {
        this.canCreate = canCreate;
    }

    public Long getNextPaymentDate() {
        return nextPaymentDate;
    }

    public Long getValidToDate() {
        return validToDate;
    }
}
