/*
 * Response describing the signed-in cloud user: the user record, a personal account, and lists of
 * admin and employee accounts. getAllAccounts merges the three account sources into one list.
 */
package mobi.valdalia.cloud.model;

import com.evririo.android.library.network.Response;

import java.util.ArrayList;
import java.util.List;

public class CloudUserResponse extends Response {
    private AccountWrapper personalAccount;

    private BcbUserWrapper user;

    private List<AccountWrapper> employeeAccounts;

    private List<AccountWrapper> adminAccounts;

    public AccountWrapper getPersonalAccount() {
        return personalAccount;
    }

    public void setPersonalAccount(AccountWrapper personalAccount) {
        this.personalAccount = personalAccount;
    }

    public BcbUserWrapper getUser() {
        return user;
    }

    public void setUser(BcbUserWrapper user) {
        this.user = user;
    }

    public List<AccountWrapper> getEmployeeAccounts() {
        return employeeAccounts;
    }

    public void setEmployeeAccounts(List<AccountWrapper> employeeAccounts) {
        this.employeeAccounts = employeeAccounts;
    }

    public List<AccountWrapper> getAdminAccounts() {
        return adminAccounts;
    }

    public void setAdminAccounts(List<AccountWrapper> adminAccounts) {
        this.adminAccounts = adminAccounts;
    }

    /**
     * Builds a new list on each call in a fixed order: personal first, then admin, then employee,
     * skipping any null part. Example: a personal account, two admin accounts and a null employee
     * list give three entries. An account that appears in more than one source is not merged, so
     * it appears once per source.
     */
    public ArrayList<AccountWrapper> getAllAccounts() {
        ArrayList<AccountWrapper> accounts = new ArrayList<>();
        if( this.getPersonalAccount() != null ) {
            accounts.add( this.getPersonalAccount() );
        }
        if( this.getAdminAccounts() != null ) {
            accounts.addAll( this.getAdminAccounts() );
        }
        if( this.getEmployeeAccounts() != null ) {
            accounts.addAll( this.getEmployeeAccounts() );
        }
        return accounts;
    }
}
