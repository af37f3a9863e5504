/*
 * Gives Sesame's result-writer lookup the HTML table format and a new SPARQLHTMLWriter for each
 * output stream, so each call gets a writer with its own column state.
 */
package org.dorrorix.repository.format;

import java.io.OutputStream;

import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultWriter;
import org.openrdf.query.resultio.TupleQueryResultWriterFactory;

/**
 * Tie-in to Sesame SPI
 * 
 */

public class SPARQLTextWriterFactory implements TupleQueryResultWriterFactory 
{

	public SPARQLTextWriterFactory() 
	{		
	}
	
	@Override
	public TupleQueryResultFormat getTupleQueryResultFormat() 
	{
		return SPARQLHTMLWriter.theFormat;
	}

	@Override
	public TupleQueryResultWriter getWriter(OutputStream out) 
	{
		return new SPARQLHTMLWriter(out);
	}

}
