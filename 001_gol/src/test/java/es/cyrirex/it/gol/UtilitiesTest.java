package es.cyrirex.it.gol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.cyrirex.it.gol.range.Range;
import es.cyrirex.it.gol.range.RangeException;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * StringFormat, GenericId and Range, and their demo mains.
 */
public class UtilitiesTest {

	@Test
	public void demoMainsRun() throws Exception {
		GenericId.main(new String[0]);
		StringFormat.main(new String[0]);
		Range.main(new String[0]);
	}

	@Test
	public void htmlEscapesAndAccents() {
		assertEquals("&lt;a href=&#34;x&#34;&gt;Tom&#39;s &amp; co&lt;/a&gt;", StringFormat.toHTMLString("<a href=\"x\">Tom's & co</a>"));
		assertEquals("", StringFormat.toHTMLString(null));
		assertEquals("camion nandu", StringFormat.removeAccents("Cami\u00F3n \u00D1and\u00FA"));
	}

	@Test
	public void illegalXmlCharactersAreReplacedAndRefused() {
		assertEquals("a?b\tc\n", StringFormat.toXMLString("a\u0001b\tc\n"));
		assertEquals("clef \uD834\uDD1E", StringFormat.toXMLString("clef \uD834\uDD1E"));
		assertTrue(StringFormat.isLegalXML("ok\r\n".getBytes()));
		assertTrue(StringFormat.isLegalXML("cami\u00F3n".getBytes(StandardCharsets.UTF_8)));
		assertFalse(StringFormat.isLegalXML(new byte[] { 'a', 0x1F }));
	}

	@Test
	public void nonEmptyTrimsAndTellsBlankFromNull() {
		assertEquals("", StringFormat.nonEmpty(null));
		assertNull(StringFormat.nonEmpty("   "));
		assertEquals("x", StringFormat.nonEmpty(" x "));
	}

	@Test
	public void genericIdComparesByItsText() {
		GenericId id = new GenericId(450L);
		assertTrue(id.equalsTo(new GenericId("450")));
		assertEquals(450, id.getIntValue());
		assertTrue(id.compareTo(new GenericId(20)) > 0);
	}

	@Test(expected = NumberFormatException.class)
	public void genericIdThatIsNoNumberHasNoIntValue() {
		new GenericId("abc").getIntValue();
	}

	@Test
	public void rangesWithBothOrOneEnd() {
		Range both = new Range("[1001-2000]");
		assertTrue(both.isInRange(1001) && both.isInRange(2000));
		assertFalse(both.isInRange(1000) || both.isInRange(2001));
		assertTrue(new Range("[-1000]").isInRange(-5));
		assertFalse(new Range("[2001-]").isInRange(2000));
		assertEquals("[2001-]", new Range("[2001-]").toString());
		assertEquals("[-1000]", new Range("[-1000]").toString());
	}

	@Test(expected = RangeException.class)
	public void openEndHasNoLimit() {
		new Range("[2001-]").getUpperLimit();
	}

	@Test
	public void badRangeFormatsAreRefused() {
		for (String bad : new String[] { "[1-2", "1-2]", "[12]", "[1-2-3]", "[a-2]", "[-]x", "[]" }) {
			try {
				new Range(bad);
				throw new AssertionError("accepted " + bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
