/*
 * Tests WithRepositoryConnectionFilter against a real native store, which DataRepositoryLifecycle
 * opens in a temporary folder before each test and shuts down after it. The downstream chain is a
 * lambda that reads the connection from the request attribute. It records that connection and
 * whether it was open with autocommit off. Each test then checks that the filter closed the
 * connection and cleared the attribute, both when the chain returns normally and when it throws.
 */
package org.dorrorix.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;

public class WithRepositoryConnectionFilterTest 
{

	private static final String ATTRIBUTE = "org.dorrorix.repository.RepositoryConnection";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final DataRepositoryLifecycle lifecycle = new DataRepositoryLifecycle();
	private final WithRepositoryConnectionFilter filter = new WithRepositoryConnectionFilter();
	// A request that only keeps attributes.
	private final Map<Object, Object> attributes = new HashMap<Object, Object>();
	/**
	 * setAttribute stores into the map, and every other call, removeAttribute included, only looks
	 * up args[0]; so the attribute reads as null afterwards only if it is set to null.
	 */
	private final ServletRequest request = (ServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { ServletRequest.class }, (proxy, method, args) -> 
			method.getName().equals("setAttribute") ? attributes.put(args[0], args[1]) : attributes.get(args[0]));

	private RepositoryConnection seen = null;
	private boolean openWithoutAutoCommit = false;

	@Before
	public void startWebApp() 
	{
		// The property must be set before contextInitialized, which reads it to locate the store
		// folder.
		System.setProperty("org.dorrorix.repository.home", folder.getRoot().getPath());
		// contextInitialized never touches its event, so null is enough here.
		lifecycle.contextInitialized(null);
	}

	@After
	public void stopWebApp() 
	{
		lifecycle.contextDestroyed(null);
	}

	private void look(ServletRequest req) throws ServletException 
	{
		seen = (RepositoryConnection) req.getAttribute(ATTRIBUTE);
		try 
		{
			// The && short-circuits, so isAutoCommit is only asked of an open connection.
			openWithoutAutoCommit = seen.isOpen() && !seen.isAutoCommit();
		}
		catch (RepositoryException e) 
		{
			throw new ServletException(e);
		}
	}

	@Test
	public void theChainFindsAnOpenConnectionThatIsClosedAfterwards() throws Exception 
	{
		// The response is null because look never uses it.
		filter.doFilter(request, null, (req, res) -> look(req));
		assertTrue(openWithoutAutoCommit);
		assertFalse(seen.isOpen());
		assertNull(attributes.get(ATTRIBUTE));
	}

	@Test
	public void theConnectionIsClosedWhenTheChainThrows() throws Exception 
	{
		try 
		{
			filter.doFilter(request, null, (req, res) -> {
				look(req);
				throw new ServletException("downstream");
			});
			fail();
		}
		catch (ServletException e) 
		{
			assertEquals("downstream", e.getMessage());
		}
		// The flags still hold what the chain saw before it threw, even though the filter has
		// since closed the connection.
		assertTrue(openWithoutAutoCommit);
		assertFalse(seen.isOpen());
		assertNull(attributes.get(ATTRIBUTE));
	}
}
