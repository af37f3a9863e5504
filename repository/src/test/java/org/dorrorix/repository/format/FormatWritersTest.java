/*
 * Checks two result writers. SPARQLHTMLWriter must be registered with Sesame's QueryResultIO under
 * text/html and must render bindings as an escaped HTML table. RDFNQuadsWriter must write one line
 * per statement when a native store exports into it.
 */
package org.dorrorix.repository.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.query.impl.MapBindingSet;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.query.resultio.TupleQueryResultWriter;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.sail.nativerdf.NativeStore;

public class FormatWritersTest 
{

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void htmlWriterIsFoundByFormatAndMIMETypeAndWritesATable() throws Exception 
	{
		// The same format object comes back from the MIME-type lookup, which shows the HTML format
		// is registered.
		assertSame(SPARQLHTMLWriter.theFormat, QueryResultIO.getWriterFormatForMIMEType("text/html"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TupleQueryResultWriter writer = QueryResultIO.createWriter(SPARQLHTMLWriter.theFormat, out);
		assertTrue(writer instanceof SPARQLHTMLWriter);

		MapBindingSet first = new MapBindingSet();
		// The characters < and & test that literal values are HTML-escaped.
		first.addBinding("name", new LiteralImpl("a<b&c"));
		first.addBinding("age", new LiteralImpl("7"));
		// The second solution has no name binding, to test how an unbound cell is written.
		MapBindingSet second = new MapBindingSet();
		second.addBinding("age", new LiteralImpl("8"));
		writer.startQueryResult(Arrays.asList("name", "age"));
		writer.handleSolution(first);
		writer.handleSolution(second);
		writer.endQueryResult();

		String html = out.toString("UTF-8");
		assertTrue(html.contains("<tr><th>name</th><th>age</th></tr>"));
		// Each literal is written in quotes and then escaped, so a<b&c appears as
		// &quot;a&lt;b&amp;c&quot;.
		assertTrue(html.contains("<td>&quot;a&lt;b&amp;c&quot;</td><td>&quot;7&quot;</td>"));
		// The unbound name becomes &nbsp;, which keeps the row at one cell per column.
		assertTrue(html.contains("<td>&nbsp;</td><td>&quot;8&quot;</td>"));
		assertTrue(html.trim().endsWith("</table></div></body></html>"));
	}

	@Test
	public void nquadsWriterWritesOneLinePerExportedStatement() throws Exception 
	{
		// The store lives in the per-test temporary folder, so it starts empty.
		Repository repository = new SailRepository(new NativeStore(folder.getRoot()));
		repository.initialize();
		ValueFactory vf = repository.getValueFactory();
		URI p = vf.createURI("http://example.org/p");
		URI o = vf.createURI("http://example.org/o");
		RepositoryConnection connection = repository.getConnection();
		connection.add(vf.createURI("http://example.org/s"), p, o, vf.createURI("http://example.org/g"));
		connection.add(vf.createURI("http://example.org/s"), p, vf.createLiteral("line\nbreak \"quoted\" back\\slash"));
		// Two blank-node subjects with no context check the _: label form and the default-graph
		// marker.
		connection.add(vf.createBNode("b1"), p, o);
		connection.add(vf.createBNode("b2"), p, o);
		StringWriter out = new StringWriter();
		connection.export(new RDFNQuadsWriter(out));
		connection.close();
		repository.shutDown();

		// Expected lines have two spaces after the subject and end with <> for statements without
		// a context. The newline, quotes and backslash in the literal come out escaped. The lines
		// are compared as sets because export order is not fixed.
		assertEquals(new HashSet<String>(Arrays.asList(
				"<http://example.org/s>  <http://example.org/p> <http://example.org/o> <http://example.org/g>",
				"<http://example.org/s>  <http://example.org/p> \"line\\nbreak \\\"quoted\\\" back\\\\slash\" <>",
				"_:b1  <http://example.org/p> <http://example.org/o> <>",
				"_:b2  <http://example.org/p> <http://example.org/o> <>")),
				new HashSet<String>(Arrays.asList(out.toString().split(System.lineSeparator()))));
	}
}
