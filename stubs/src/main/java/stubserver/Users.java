/*
 * Stand-in for the identity service's user store: users in memory, found by kii id or by any of
 * their account addresses (email, phone). Shared by the identity handler and the sync servers.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Users {

    /** One account address of a user (type EMAIL or PHONE). */
    public static class Account {
        public final String address;
        public final String type;
        public boolean verified;

        Account(String address, String type, boolean verified) {
            this.address = address;
            this.type = type;
            this.verified = verified;
        }
    }

    public static class User {
        public final String kiiId;
        public String password;
        public String displayName;
        public String country;
        public final String site;
        public final List<Account> accounts = new ArrayList<Account>();
        public byte[] profilePicture;
        /** Password reminders sent to this user. */
        public int reminders;

        User(String kiiId, String password, String site) {
            this.kiiId = kiiId;
            this.password = password;
            this.site = site;
        }

        Account account(String address) {
            for (Account a : accounts) {
                if (a.address.equalsIgnoreCase(address)) {
                    return a;
                }
            }
            return null;
        }
    }

    private final Map<String, User> byId = new LinkedHashMap<String, User>();
    private int next = 1;

    /**
     * Creates a user holding the given addresses (email and/or phone, either may be null); null if
     * one of them already belongs to a user.
     */
    public synchronized User create(String password, String displayName, String country, String site,
            String email, String phone) {
        if (find(email) != null || find(phone) != null) {
            return null;
        }
        User u = new User("kii" + next++, password, site);
        if (email != null) {
            u.accounts.add(new Account(email, "EMAIL", false));
        }
        if (phone != null) {
            u.accounts.add(new Account(phone, "PHONE", false));
        }
        u.displayName = displayName;
        u.country = country;
        byId.put(u.kiiId, u);
        return u;
    }

    /** The user with this kii id or account address, or null. */
    public synchronized User find(String idOrAddress) {
        if (idOrAddress == null) {
            return null;
        }
        User u = byId.get(idOrAddress);
        if (u != null) {
            return u;
        }
        for (User v : byId.values()) {
            if (v.account(idOrAddress) != null) {
                return v;
            }
        }
        return null;
    }

    /** The user if known and the password is his; null otherwise. */
    public synchronized User check(String idOrAddress, String password) {
        User u = find(idOrAddress);
        return u != null && u.password.equals(password) ? u : null;
    }

    /** Adds an account address to a user; false if the address already belongs to someone. */
    public synchronized boolean addAccount(User u, String address, String type) {
        if (find(address) != null) {
            return false;
        }
        u.accounts.add(new Account(address, type, false));
        return true;
    }

    /** Removes an account address of a user; false if he has no such address. */
    public synchronized boolean removeAccount(User u, String address) {
        return u.accounts.remove(u.account(address));
    }
}
