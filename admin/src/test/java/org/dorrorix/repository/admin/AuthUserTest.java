/*
 * Tests AuthUser against an in-memory H2 database that is bound under a JNDI name once for the
 * class and emptied before each test. Each test drives AuthUser's static transaction helpers
 * (start, commit, abort) together with create, find, update and delete. It then checks the outcome
 * through AuthUser itself or by querying the Users and Roles tables directly. Passwords are
 * checked two ways: authentication must succeed or fail as expected, and the stored column must
 * never hold the plain text.
 */
package org.dorrorix.repository.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import javax.naming.InitialContext;

import org.eclipse.jetty.jndi.NamingUtil;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class AuthUserTest 
{

	private static JdbcDataSource dataSource = new JdbcDataSource();

	@BeforeClass
	public static void bindDataSource() throws Exception 
	{
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
		// so data survives between the separate connections the tests open, and INIT runs the
		// schema script from the classpath when a connection is made.
		dataSource.setURL("jdbc:h2:mem:users;DB_CLOSE_DELAY=-1;"
				+ "INIT=RUNSCRIPT FROM 'classpath:/org/dorrorix/repository/admin/schema.sql'");
		// Code that looks up java:comp/env/jdbc/dorrorix gets this same H2 data source.
		NamingUtil.bind(new InitialContext(), "java:comp/env/jdbc/dorrorix", dataSource);
	}

	@Before
	public void emptyTables() throws Exception 
	{
		Connection c = dataSource.getConnection();
		// The database outlives each test, so every test starts from empty tables; Roles is
		// cleared before Users.
		c.createStatement().executeUpdate("DELETE FROM Roles");
		c.createStatement().executeUpdate("DELETE FROM Users");
		c.close();
	}

	/**
	 * Creates one user in its own transaction and commits it, so the user is visible to later find
	 * calls.
	 */
	private static void create(String username, String password, boolean isSuperuser) throws Exception 
	{
		Connection c = AuthUser.startTransaction();
		AuthUser.create(c, username, password, isSuperuser);
		AuthUser.commitTransaction(c);
	}

	/**
	 * Fails if any stored Password value equals one of the given plain texts; with no rows in
	 * Users it passes trivially.
	 */
	private static void assertNoPasswordIsStoredAsIs(String... passwords) throws Exception 
	{
		Connection c = dataSource.getConnection();
		ResultSet stored = c.createStatement().executeQuery("SELECT Password FROM Users");
		while (stored.next())
			assertFalse(Arrays.asList(passwords).contains(stored.getString(1)));
		c.close();
	}

	@Test
	public void createdUsersAreFoundAndAuthenticated() throws Exception 
	{
		Connection c = AuthUser.startTransaction();
		AuthUser.create(c, "admin@example.org", "secret", true);
		AuthUser.create(c, "reader", "word", false);
		AuthUser.commitTransaction(c);

		AuthUser admin = AuthUser.find("admin@example.org");
		assertTrue(admin.isSuperuser());
		assertTrue(admin.authenticate("secret"));
		assertFalse(admin.authenticate("word"));
		assertFalse(AuthUser.find("reader").isSuperuser());
		// An unknown username yields null rather than an exception.
		assertNull(AuthUser.find("nobody"));

		Map<String, AuthUser> all = AuthUser.findAllAsMap();
		assertEquals(2, all.size());
		assertTrue(all.get("admin@example.org").isSuperuser());
		assertTrue(all.get("reader").authenticate("word"));
		assertEquals(new HashSet<String>(Arrays.asList("admin@example.org", "reader")), AuthUser.getAllUsernames());
		assertNoPasswordIsStoredAsIs("secret", "word");
	}

	@Test
	public void updateWritesOnlyWhatChanged() throws Exception 
	{
		create("reader", "old", false);
		AuthUser user = AuthUser.find("reader");
		user.setPassword("new");
		user.setIsSuperuser(true);
		user.update();
		user = AuthUser.find("reader");
		assertTrue(user.authenticate("new"));
		assertFalse(user.authenticate("old"));
		assertTrue(user.isSuperuser());
		assertNoPasswordIsStoredAsIs("old", "new");

		user.setIsSuperuser(false);
		user.update();
		assertFalse(AuthUser.find("reader").isSuperuser());

		// Nothing changed, so the closed connection is never used.
		Connection closed = AuthUser.startTransaction();
		closed.close();
		// A fresh find gives an object with no pending edits, and the password is then set to the
		// value it already holds.
		user = AuthUser.find("reader");
		user.setPassword("new");
		user.update(closed);
	}

	@Test
	public void deleteRemovesTheUserAndItsRoles() throws Exception 
	{
		create("admin", "secret", true);
		Connection c = AuthUser.startTransaction();
		// delete works inside the caller's transaction and takes effect only once that transaction
		// is committed.
		AuthUser.find("admin").delete(c);
		AuthUser.commitTransaction(c);
		assertNull(AuthUser.find("admin"));
		c = dataSource.getConnection();
		// Roles is counted directly, because find only shows that the user row is gone.
		ResultSet roles = c.createStatement().executeQuery("SELECT COUNT(*) FROM Roles");
		roles.next();
		assertEquals(0, roles.getInt(1));
		c.close();
	}

	@Test
	public void anAbortedTransactionLeavesNoUser() throws Exception 
	{
		Connection c = AuthUser.startTransaction();
		AuthUser.create(c, "reader", "word", false);
		// The create is rolled back, so find sees no user.
		AuthUser.abortTransaction(c);
		assertNull(AuthUser.find("reader"));
	}

	@Test
	public void createRefusesEmptyAndIllegalUsernames() throws Exception 
	{
		Connection c = AuthUser.startTransaction();
		// The empty name and a name containing a space must each throw IllegalArgumentException;
		// fail(username) reports which one got through.
		for (String username : new String[] { "", "a b" })
		{
			try 
			{
				AuthUser.create(c, username, "word", false);
				fail(username);
			}
			catch (IllegalArgumentException e) 
			{
				// refused
			}
		}
		AuthUser.abortTransaction(c);
		// Both attempts were refused and the transaction aborted, so no username exists.
		assertTrue(AuthUser.getAllUsernames().isEmpty());
	}
}
