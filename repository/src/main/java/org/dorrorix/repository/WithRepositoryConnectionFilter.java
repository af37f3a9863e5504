package org.dorrorix.repository;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;

/**
 * A servlet filter for Sesame repository connections. 
 * 
 */

public class WithRepositoryConnectionFilter implements Filter 
{

	// Log4j
	private static Logger log = LogManager.getLogger(WithRepositoryConnectionFilter.class);
	
	/**
	 * Initialize this filter.
	 * 
	 * @param config The filter configuration.
	 */	
    public void init (FilterConfig config) throws ServletException 
    {
    }

	/**
	 * Destroy this filter.
	 */    
    public void destroy () 
    {
    }

	/**
	 * Cause a single pass-through of this filter.  Attaches a Sesame repository connection (with auto-commit off)
	 * to the servlet request and closes it again once the filter chain has returned.
	 * 
	 * @param request The servlet request.
	 * @param response The servlet response.
	 * @param chain The filter chain to which we are passing the request and response we are receiving.
	 * @throws IOException
	 * @throws ServletException
	 */    
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException 
    {    	
    	// Declared outside the try so the finally block can close it. It stays null if
    	// getConnection throws, and then nothing is closed.
    	RepositoryConnection connection = null;    	
    	
    	try
    	{
	    	try 
			{
				connection = DataRepositoryLifecycle.getSesameRepository().getConnection();	// connect
				// Auto-commit is off, so anything written downstream is committed only when a
				// later handler commits on this connection.
				connection.setAutoCommit(false);
				
				// Downstream code finds the connection under this exact attribute name, and the
				// clearing step below must use the same name.
				request.setAttribute("org.dorrorix.repository.RepositoryConnection", connection);				// bind the connection to the request
				log.debug("Providing RepositoryConnection = " + connection);
			
				chain.doFilter(request, response);	// inside
	    	}
	    	finally
	    	{
	    		if (connection != null)
	    		{
	    			log.debug("Closing RepositoryConnection = " + connection);
	    			connection.close();			// disconnect
	    		}
				// Runs even when opening failed or the chain threw, so a closed connection never
				// stays reachable from the request. Setting null removes the attribute.
				request.setAttribute("org.dorrorix.repository.RepositoryConnection", null);	// clear the connection
	    	}
    	}
    	catch (RepositoryException e)
    	{
    		// Only opening, configuring or closing the connection can raise this here, and it is
    		// wrapped to fit the filter signature.
    		throw new ServletException(e);
    	}
    }
    
}
