package org.dorrorix.repository.admin;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

// Simple JavaBean and static query setup for user/role/credential manipulation.
public class AuthUser {
    /**
     * The 'superuser' row in Roles is the only source of isSuperuser; every user also gets an
     * 'authenticated' row that this class never reads back.
     */
    private static Logger log = LogManager.getLogger(AuthUser.class);
    
    private String username;
    /**
     * Holds the stored "salt$hash" string as loaded or as made by hash(); update(Connection)
     * writes it unchanged.
     */
    private String password;
    private boolean isSuperuser;
    
    /**
     * The old values are the last state known to be in the database. update(Connection) compares
     * against them and moves them forward only after its writes succeed.
     */
    private String oldPassword;
    private boolean oldIsSuperuser;
    
    private AuthUser(String u, String p, boolean s) {
        username = u;
        password = p;
        oldPassword = password;
        isSuperuser = s;
        oldIsSuperuser = isSuperuser;
    }
    
    /**
     * Convenience method to load a given user by name.
     */
    public static AuthUser find(String targetUsername) throws NamingException, SQLException {
        Connection c = null;
        PreparedStatement s = null;
        try {
            c = getConnection();
            // The superuser filter sits in the join condition, not the WHERE clause, so a user
            // without that role still yields one row, with a null Rolename.
            s = c.prepareStatement("SELECT Users.Username,Users.Password,Roles.Rolename " +
                    " FROM Users LEFT OUTER JOIN Roles " + 
                    " ON Users.Username = Roles.Username " +
                    "    AND Roles.Rolename = 'superuser' " +
                    "WHERE Users.Username = ?");
            s.setString(1, targetUsername);
            ResultSet r = s.executeQuery();
            int count = 0;
            AuthUser result = null;
            // When no row matches, result stays null and that is what the caller gets for an
            // unknown name.
            while (r.next()) {
                String dusername = r.getString(1);
                String dpassword = r.getString(2);
                String role = r.getString(3);
                boolean isAdmin = (role != null && "superuser".equalsIgnoreCase(role));
                if (log.isDebugEnabled()) log.debug("Got row, user=" + dusername + ", role=" + role);
                count++;
                if (result == null)
                    result = new AuthUser(dusername, dpassword, isAdmin);
                else {
                    // extra rows are counted, but the first match is kept.
                    log.error("Got extra results from single user query: user=" + dusername + ", role=" + role);
                }
            }
            if (log.isDebugEnabled()) log.debug("Processed " + String.valueOf(count) + " rows of results.");
            return result;
        } finally {
            // The statement is closed before its connection; closing it also closes its ResultSet.
            if (s != null) s.close();
            if (c != null) c.close();
        }
    }
    
    // convenience function to get all AuthUsers at once, keyed by username.
    public static Map<String,AuthUser> findAllAsMap() throws NamingException, SQLException {
        Map<String,AuthUser> result = new HashMap<String,AuthUser>();
        Connection c = null;
        PreparedStatement s = null;
        try {
            c = getConnection();
            // Same join as find() without the WHERE clause, so each Users row appears once unless
            // Roles holds the superuser role twice for the name.
            s = c.prepareStatement("SELECT Users.Username,Users.Password,Roles.Rolename " +
                    " FROM Users LEFT OUTER JOIN Roles " + 
                    " ON Users.Username = Roles.Username AND Roles.Rolename = 'superuser'");
            ResultSet r = s.executeQuery();
            while (r.next()) {
                String dusername = r.getString(1);
                String role = r.getString(3);
                boolean isAdmin = (role != null && "superuser".equalsIgnoreCase(role));
                // Duplicated user records: keep the first one and log the rest.
                if (result.containsKey(dusername)) {
                    log.error("Got duplicate SQL result for user=" + dusername + ", role=" + role);
                } else {
                    String dpassword = r.getString(2);
                    result.put(dusername, new AuthUser(dusername, dpassword, isAdmin));
                    if (log.isDebugEnabled()) log.debug("Got new user, user=" + dusername + ", role=" + role);
                }
            }
            return result;
        } finally {
            if (s != null) s.close();
            if (c != null) c.close();
        }
    }
    
    /**
     * Convenience method to load a list of user names only.
     */
    public static Set<String> getAllUsernames() throws NamingException, SQLException {
        Connection c = null;
        PreparedStatement s = null;
        // a Set guarantees we aren't lying in the event there are duplicate users in the table.
        Set<String> result = new HashSet<String>();
        try {
            c = getConnection();
            s = c.prepareStatement("SELECT DISTINCT Username FROM Users");
            ResultSet r = s.executeQuery();
            while (r.next()) result.add(r.getString(1));
            log.debug("getAllUsernames found  count=" + result.size());
            return result;
        } finally {
            if (s != null) s.close();
            if (c != null) c.close();
        }
    }

    /**
     * Begin a transaction, return the Connection holding it.
     */
    public static Connection startTransaction() throws NamingException, SQLException {
        // The caller owns the returned connection and must end it with commitTransaction or
        // abortTransaction, both of which close it.
        Connection c = getConnection();
        c.setAutoCommit(false);
        return c;
    }
    
    /**
     * Commit the currently open transaction. (Closes the connection too.) Can be used for updates/creates/deletes.
     */
    public static void commitTransaction(Connection c) throws NamingException, SQLException {
        log.debug("Committing current transaction..");
        c.commit();
        c.close();
    }
    
    // we use the same method whether we really need to abort, or we just finished a read-only transaction.
    public static void abortTransaction(Connection c) throws NamingException, SQLException {
        c.rollback();
        c.close();
    }
    
    /**
     * Make sure there's nothing "wacky" about the characters we're going to be storing.
     */
    private static void nameCheck(String s, String field) {
        // allowed: letters and digits below U+0100, plus ~, @, #, $, %, _, -, .
        // this covers the symbols commonly used in email addresses or FQDNs, and avoids HTML metacharacters
        // and whitespace.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            
            // The c < 256 bound drops letters above Latin-1: 'é' (U+00E9) passes, 'Ω' (U+03A9) is
            // refused.
            if ((Character.isLetterOrDigit(c) && c < 256) || c == '~' || c == '@' || c == '#' || c == '$'
                    || c == '%' || c == '_' || c == '-' || c == '.') {
                ; // do nothing, continue.
            } else {
                throw new IllegalArgumentException(field + " contains an illegal character: '" + c + "'");
            }
        }
    }
    
    /**
     * Create an AuthUser from scratch.
     */
    public static void create(Connection c, String ausername, String apassword, boolean aisSuperuser) throws NamingException, SQLException {
        nameCheck(ausername, "Username");
        // Passwords are held to the same character set as usernames, so a password with a space is
        // refused.
        nameCheck(apassword, "Password");
        // nameCheck accepts "" because its loop never runs, so emptiness is checked here. All
        // checks run before any statement, so a refused name writes nothing.
        if (ausername.length() == 0) {
            throw new IllegalArgumentException("Username may not be empty.");
        }
        PreparedStatement iu = null;
        PreparedStatement ia = null;
        PreparedStatement ir = null;
        try {
            // Runs on the caller's connection and never commits; the caller decides whether all
            // the inserts stay.
            iu = c.prepareStatement("INSERT INTO Users (Username, Password) VALUES (?, ?)");
            iu.setString(1, ausername);
            iu.setString(2, hash(apassword));
            // Each insert must report exactly one row, or the whole create fails with
            // SQLException.
            if (iu.executeUpdate() != 1) {
                throw new SQLException("INSERT INTO Users failed, row count incorrect.");
            }
            ia = c.prepareStatement("INSERT INTO Roles (RoleName, Username) VALUES ('authenticated', ?)");
            ia.setString(1, ausername);
            if (ia.executeUpdate() != 1) {
                throw new SQLException("INSERT INTO Roles failed, row count incorrect.");
            }
            if (aisSuperuser) {
                ir = c.prepareStatement("INSERT INTO Roles (RoleName, Username) VALUES (?, ?)");
                ir.setString(1, "superuser");
                ir.setString(2, ausername);
                if (ir.executeUpdate() != 1) {
                    throw new SQLException("INSERT INTO Roles failed, row count incorrect.");
                }
            }
            log.debug("Created Auth DB entries for user=" + ausername);
        } finally {
            if (iu != null) iu.close();
            if (ia != null) ia.close();
            if (ir != null) ir.close();
        }
    }
    
    /**
     * Update this AuthUser [according to the current in-memory values.]
     * Opens its own connection and commits.
     */
    public void update() throws NamingException, SQLException {
        // Checked before a connection is opened, so an unchanged user costs no database access.
        if (password.equals(oldPassword) && isSuperuser == oldIsSuperuser) {
            return; // short-circuit if nothing worth updating
        }
        Connection c = null;
        try {
            c = getConnection();
            c.setAutoCommit(false);
            update(c);
            c.commit();
        } catch (SQLException e) {
            // Rolling back covers a password write that succeeded followed by a role write that
            // failed, so neither persists.
            if (c != null) c.rollback();
            throw e;
        } finally {
            if (c != null) c.close();
        }
    }
    
    // Update within the caller's connection; does not commit.
    public void update(Connection c) throws NamingException, SQLException {
        if (password.equals(oldPassword) && isSuperuser == oldIsSuperuser) {
            return; // short-circuit if nothing worth updating
        }
        PreparedStatement iu = null;
        PreparedStatement ir = null;
        try {
            if (!password.equals(oldPassword)) {
                iu = c.prepareStatement("UPDATE Users SET Password = ? WHERE Username = ?");
                // password already holds the hashed form from setPassword, so it is written
                // without hashing again.
                iu.setString(1, password);
                iu.setString(2, username);
                
                if (iu.executeUpdate() != 1) {
                    throw new SQLException("UPDATE Users failed, row count incorrect.");
                }
            }
            // flip the superuser role if needed: insert or delete the role row.
            if (isSuperuser != oldIsSuperuser) {
                ir = c.prepareStatement((isSuperuser ? "INSERT INTO Roles (Username, RoleName) VALUES (?, ?)"
                                        : "DELETE FROM Roles WHERE (Username = ?) AND (rolename = ?)"));
                ir.setString(1, username);
                ir.setString(2, "superuser");
                // Exactly one row must change; a delete that finds no superuser row raises here
                // instead of passing silently.
                if (ir.executeUpdate() != 1) {
                    throw new SQLException("Update: Modification of Roles failed, row count incorrect.");
                }
            }
            log.debug("Updated Auth DB entries for user=" + username);
            // Moved forward only after both writes, so if either throws, the old values remain and
            // a later update() writes again.
            oldPassword = password;
            oldIsSuperuser = isSuperuser;
        } finally {
            if (iu != null) iu.close();
            if (ir != null) ir.close();
        }
        
    }
    
    // Remove this user completely.
    public void delete(Connection c) throws NamingException, SQLException {
        PreparedStatement du = null;
        PreparedStatement dr = null;
        try {
            // Role rows are removed before the user row; nothing here commits, and the in-memory
            // object keeps its fields.
            dr = c.prepareStatement("DELETE FROM Roles WHERE Username = ?");
            du = c.prepareStatement("DELETE FROM Users WHERE Username = ?");
            du.setString(1, username);
            dr.setString(1, username);
            dr.executeUpdate();
            // no way to predict role update count.
            
            if (du.executeUpdate() != 1) {
                throw new SQLException("Update: Modification of Users failed, row count incorrect.");
            }
            
        } finally {
            if (du != null) du.close();
            if (dr != null) dr.close();
        }
    }
    
    // accessors, getters and setters.
    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public boolean isSuperuser() { return isSuperuser; }

    // no setUsername, the username can't be changed directly in memory.
    // the same password keeps its stored hash, so update() has nothing to write.
    public void setPassword(String pw) { nameCheck(pw, "Password"); password = authenticate(pw) ? password : hash(pw); }
    /**
     * The salt is the text before the first '$'; split takes a regex, hence the escape, and Base64
     * text holds no '$'. A null on either side gives false.
     */
    public boolean authenticate(String pw) { return (password != null && pw != null && password.equals(hash(pw, password.split("\\$")[0]))); }
    public void setIsSuperuser(boolean su) { isSuperuser = su; }
    
    /**
     * Passwords are stored as "salt$hash": a PBKDF2 hash with a new random salt, both Base64.
     */
    private static String hash(String pw) {
        // 16 random bytes encode to 24 Base64 characters. The 256-bit (32-byte) PBKDF2 output
        // takes 44, so a stored value is 24 + 1 + 44 = 69 characters.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return hash(pw, Base64.getEncoder().encodeToString(salt));
    }
    
    // hash a password with the given salt, as read back from a stored value.
    private static String hash(String pw, String salt) {
        try {
            // The salt bytes are the UTF-8 of the Base64 text, not the decoded bytes, on both
            // paths. Changing the iterations, key length or salt handling stops existing stored
            // values from matching.
            PBEKeySpec spec = new PBEKeySpec(pw.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10000, 256);
            byte[] h = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return salt + "$" + Base64.getEncoder().encodeToString(h);
        } catch (GeneralSecurityException e) {
            // Wrapped unchecked so setPassword and authenticate need no throws clause.
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * Private convenience method for JNDI connections.
     */
    private static Connection getConnection() throws NamingException, SQLException {
        // Every call does a fresh JNDI lookup and returns a new connection that the caller must
        // close.
        Context initContext = new InitialContext();
        Context envContext  = (Context)initContext.lookup("java:/comp/env");
        // "jdbc/dorrorix" is the JNDI name of the datasource.
        DataSource ds = (DataSource)envContext.lookup("jdbc/dorrorix");
        return ds.getConnection();
    }

}
