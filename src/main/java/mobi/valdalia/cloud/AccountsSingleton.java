package mobi.valdalia.cloud;

import android.content.Context;

import com.evririo.android.library.log.Logger;

import java.util.ArrayList;
import java.util.List;

import mobi.valdalia.SQLiteCheckedException;
import mobi.valdalia.cloud.model.AccountWrapper;

/**
 * Thread safe singleton using the enum method.
 */
public enum AccountsSingleton {
    INSTANCE;	// Automatic thread safe as long as we are using the enum constant version

    private List<AccountWrapper> accounts;
    private AccountWrapper personalAccount;

    AccountsSingleton() {
        Logger.i("AccountsSingleton constructor call");
    }

    /**
     * Fetch accounts from database if already not fetched and resolve the personal account from them.
     *
     * @param context the context to be used to lazy fetch accounts from database.
     * @return the list of AccountWrapper.
     */
    public List<AccountWrapper> getAccounts(Context context) {
        // Accounts are read from the database once and cached until clearAccounts. If the read
        // fails, accounts stays null and the next call tries again.
        if (accounts == null) {
            try {
                Logger.i("AccountsSingleton is selecting accounts from DB");
                accounts = CloudDAO.getInstance(context).selectAccounts();
            } catch (SQLiteCheckedException e) {
                e.printStackTrace();
            }
        }
        // The personal account is recomputed on every call, so it follows the cached list.
        personalAccount = resolvePersonalAccount(accounts);
        // Callers get an empty list instead of null when nothing could be loaded.
        return accounts != null ? accounts : new ArrayList<>();
    }

    private static AccountWrapper resolvePersonalAccount(List<AccountWrapper> accounts) {
        if (accounts != null) {
            for (AccountWrapper account : accounts) {
                if (account.isPersonal()) {
                    return account;
                }
            }
        }
        return null;
    }

    public void clearAccounts() {
        // personalAccount is left as it is here. It is replaced only on the next getAccounts call.
        accounts = null;
    }

    /**
     * @param accountId The account id.
     * @param context to fetch accounts from database if not already fetched.
     * @return the AccountWrapper that matches the given accountId.
     */
    public AccountWrapper getAccountById(Long accountId, Context context) {
        if (accountId != null) {
            // This may trigger the database read if nothing is cached yet.
            List<AccountWrapper> accounts = getAccounts(context);
            if (accounts != null) {
                for (AccountWrapper account: accounts) {
                    if (account.getAccountId().equals(accountId)) {
                        return account;
                    }
                }
            }
        }
        return null;
    }

    /**
     * @return the personal Account.
     */
    public AccountWrapper getPersonalAccount() {
        // Never reads the database. Returns null if getAccounts has not loaded accounts yet.
        if (personalAccount == null) {
            personalAccount = resolvePersonalAccount(accounts);
        }
        return personalAccount;
    }
}
