/*
 * Renders a SPARQL tuple query result as an XHTML table written to a byte stream. Sesame calls
 * startQueryResult first, which prints the page prologue and a header row and records the column
 * names. It then calls handleSolution once per row, and endQueryResult closes the table and page.
 */
package org.dorrorix.repository.format;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultWriter;

/**
 * Provides a way to write out HTML formatted SPARQL query results
 * 
 */
public class SPARQLHTMLWriter implements TupleQueryResultWriter 
{

	public static TupleQueryResultFormat theFormat = new TupleQueryResultFormat("Plain Old HTML", "text/html",
			".html");
	private PrintStream out = null;
	/**
	 * Ends with the table opened but not closed; postlogue closes the table, div, body and html in
	 * matching order.
	 */
	private String prologue = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + 
			  "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">" + 
			  "<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"en\" xml:lang=\"en\">" + 
			  "<head>" + 
			  "  <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />" + 
			  "  <title>SPARQL Query Results</title>" +
			  " <link rel=\"stylesheet\" type=\"text/css\" href=\"/repository/style/sparql.css\" />" + 			  
			  "</head>" +
			  "<body><div><table>\r\n";
	private String postlogue = "</table></div></body></html>\r\n";
	private List<String> columns = null;
	
	public SPARQLHTMLWriter(OutputStream out) 
	{
		this.out = new PrintStream(out);
	}

	public TupleQueryResultFormat getTupleQueryResultFormat() 
	{
		return theFormat;
	}

	@Override
	public void startQueryResult(List<String> bindingNames) throws TupleQueryResultHandlerException 
	{
		out.println(prologue);
		out.print("<tr>");
		// Kept so that handleSolution writes cells in header order; until this runs columns is
		// null, so a solution arriving first fails in its loop.
		columns = bindingNames;
		for (String bn : bindingNames)
		{
			// could have href to other live variable columns but this is just to make text readable
			out.print("<th>" + StringEscapeUtils.escapeHtml(bn) + "</th>");
		}
		out.println("</tr>");
	}

	@Override
	public void endQueryResult() throws TupleQueryResultHandlerException 
	{
		out.println(postlogue);
	}

	@Override
	public void handleSolution(BindingSet bs) throws TupleQueryResultHandlerException 
	{
		out.println("<tr>");
		for (String bn : columns)
		{
			// An unbound variable still gets a blank cell: with columns s and o and only s bound,
			// the row holds the escaped s value then an empty cell, staying aligned with the
			// header.
			out.print("<td>" + (bs.hasBinding(bn) ? StringEscapeUtils.escapeHtml(bs.getValue(bn).toString()) : "&nbsp;") + "</td>");
		}
		out.println("</tr>");
	}

}
