package org.dorrorix.repository;

import java.io.File;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.sail.nativerdf.NativeStore;

/**
 * Opens the Sesame repository when the web app starts and shuts it down when the web app stops.
 * 
 */

public class DataRepositoryLifecycle implements ServletContextListener 
{

	// Log4j
	private static Logger log = LogManager.getLogger(DataRepositoryLifecycle.class);

	private static Repository sesameRepository = null;

	/**
	 * Open a native store in the folder named by the system property org.dorrorix.repository.home.
	 * 
	 * @param event The servlet context event.
	 */
	public void contextInitialized(ServletContextEvent event) 
	{
		// The property must be set before start-up; when it is missing, new File(null) throws
		// NullPointerException and the web app fails to start.
		File home = new File(System.getProperty("org.dorrorix.repository.home"));
		try 
		{
			sesameRepository = new SailRepository(new NativeStore(home));
			sesameRepository.initialize();
			log.info("Opened Sesame repository in " + home);
		}
		catch (RepositoryException e) 
		{
			// Rethrown unchecked because the listener methods cannot declare checked exceptions;
			// startup then fails.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Shut the repository down.
	 * 
	 * @param event The servlet context event.
	 */
	public void contextDestroyed(ServletContextEvent event) 
	{
		try 
		{
			sesameRepository.shutDown();
			log.info("Shut down Sesame repository");
		}
		catch (RepositoryException e) 
		{
			throw new RuntimeException(e);
		}
	}

	public static Repository getSesameRepository() 
	{
		// Null until contextInitialized has run.
		return sesameRepository;
	}

}
