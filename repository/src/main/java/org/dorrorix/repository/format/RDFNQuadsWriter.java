package org.dorrorix.repository.format;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.helpers.RDFHandlerBase;

/**
 * Provides a way to write out quads
 * 
 */

public class RDFNQuadsWriter extends RDFHandlerBase implements RDFWriter 
{

	public static final String NQUADS_MIME = "text/rdf+nquads";

	private BufferedWriter out = null;
	
	/**
	 * The file extension is "nq" and the platform default charset is used. The last two flags
	 * declare no namespace support but context support, so the named graph is written out.
	 */
	public static final RDFFormat NQUADS = new RDFFormat("NQuads", NQUADS_MIME, Charset.defaultCharset(), "nq", false, true);
	
	public RDFFormat getRDFFormat() 
	{
		return NQUADS;
	}
	
	public RDFNQuadsWriter(Writer out) 
	{
		// A BufferedWriter passed in is reused rather than wrapped again. newLine() needs the
		// BufferedWriter type.
		this.out = out instanceof BufferedWriter ? (BufferedWriter) out : new BufferedWriter(out);
	}
	
	public void handleStatement(Statement s) throws RDFHandlerException 
	{
		try 
		{
			handleResource(s.getSubject());
			out.write(" ");
			out.write(" <");
			out.write(s.getPredicate().toString());
			out.write("> ");
			Value so = s.getObject();

			if (so instanceof Literal ) 
			{
				// Need to process embedded carriage-returns & newlines as '\r' and '\n' respectively
				String ls = so.toString();
				// Line breaks, double quotes and backslashes in the label (ls holds it from index 1)
				// are escaped, so each statement stays on one output line and reads back. For
				// example, a literal a<LF>b is written as the four characters a\nb.
				Matcher m = Pattern.compile("[\n\r\"\\\\]").matcher(ls).region(1, 1 + ((Literal) so).getLabel().length());
				int lastEnd = 0;
				while (m.find()) // should write out the stuff between the occurrences of the escaped characters
				{
					int len1 = m.start() - lastEnd;
					if (len1 > 0)
						out.write(ls, lastEnd, len1);
					char c = ls.charAt(m.start());
					out.write(c == '\n' ? "\\n" : c == '\r' ? "\\r" : "\\" + c);
					lastEnd = m.end();
				}
				// Writes the text after the last escaped character, or the whole literal when it
				// has none.
				out.write(ls, lastEnd, ls.length() - lastEnd);
			}
			else 
				handleResource((Resource) so);
			
			out.write(" ");
			
			Resource ctx = s.getContext();
			// A statement with no named graph gets "<>" in the fourth position.
			if (ctx == null) 
				out.write("<>");
			else 
				handleResource(ctx);
 
			out.newLine();
		}
		catch (IOException e) 
		{
			throw new RDFHandlerException(e);
		}
	}

	private void handleResource(Resource resource) throws IOException 
	{
		if (resource instanceof URI) 
		{
			out.write("<");
			out.write(resource.toString());
			out.write(">");
		}
		else 
			out.write("_:" + ((BNode) resource).getID());
	}

	@Override
	public void endRDF() throws RDFHandlerException 
	{
		try 
		{
			// Closing also closes the Writer passed to the constructor.
			out.close();
		}
		catch (IOException e) 
		{
			throw new RDFHandlerException(e);
		}
	}

}
