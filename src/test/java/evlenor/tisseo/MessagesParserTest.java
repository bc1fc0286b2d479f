/*
 * Runs under Robolectric's test runner and checks how MessagesParser.Parse turns a messages XML
 * stream into a Messages object. Each test passes a string through the parse helper at the bottom,
 * then checks three things: the expiration date, the ordered message list and the map from line
 * short names to messages. The tests cover complete messages mixed with unknown or nested
 * elements, broken or empty input, a null stream, and attributes that are missing or hold values
 * the parser does not recognise.
 */
package evlenor.tisseo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class MessagesParserTest
{
    @Test
    public void parsesMessagesAndKeysThemByUpperCasedLine() throws Exception
    {
        // The message with id 9 sits inside an unknown extra element and must not be counted,
        // because only three messages are expected; the unknown element inside message 101 must
        // likewise be skipped together with its children.
        MessagesParser.Messages lMessages = parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<messages expirationDate=\"2030-06-21 18:45\"><extra><message id=\"9\"/></extra>"
                + "<message id=\"101\" type=\"trafic\" importanceLevel=\"important\" scope=\"line\">"
                + "<title>Tram T1 : travaux</title><unknown><b>x</b></unknown>"
                + "<content>&lt;p&gt;Arrêt &lt;b&gt;Prairie&lt;/b&gt;&lt;/p&gt;</content>"
                + "<url>http://example.org/t1</url><lines><line shortName=\"T1\"/><line shortName=\"a\"/></lines></message>"
                + "<message id=\"106\" type=\"communication\" importanceLevel=\"normal\" scope=\"global\">"
                + "<title>Carte</title></message>"
                + "<message id=\"107\" type=\"other\" importanceLevel=\"\" scope=\"event\"><lines><line shortName=\"A\"/></lines></message>"
                + "</messages>");

        Calendar lExpiration = lMessages.expirationDate;
        // The %< flags reuse the same Calendar for every field, so the output shows the attribute
        // was read as year-month-day hour:minute.
        assertEquals("2030-06-21 18:45", String.format("%tY-%<tm-%<td %<tH:%<tM", lExpiration));
        assertEquals(3, lMessages.messages.size());
        MessagesParser.Message lFirst = lMessages.messages.get(0);
        assertEquals(101, lFirst.id);
        assertEquals(MessagesParser.Type.trafic, lFirst.type);
        assertEquals(MessagesParser.ImportanceLevel.important, lFirst.importanceLevel);
        assertEquals(MessagesParser.Scope.line, lFirst.scope);
        assertEquals("Tram T1 : travaux", lFirst.title);
        // The content arrives entity-escaped and must come back as unescaped HTML, with the
        // non-ASCII character kept intact.
        assertEquals("<p>Arrêt <b>Prairie</b></p>", lFirst.content);
        assertEquals("http://example.org/t1", lFirst.url);
        assertEquals(2, lFirst.lines.size());

        MessagesParser.Message lSecond = lMessages.messages.get(1);
        assertEquals(MessagesParser.Type.communication, lSecond.type);
        // A message with no lines or url element leaves those fields null, not empty.
        assertNull(lSecond.lines);
        assertNull(lSecond.url);
        MessagesParser.Message lThird = lMessages.messages.get(2);
        // An unrecognised type ("other") and an empty importanceLevel both map to the empty
        // constant instead of failing the parse.
        assertEquals(MessagesParser.Type.empty, lThird.type);
        assertEquals(MessagesParser.ImportanceLevel.empty, lThird.importanceLevel);
        assertNull(lThird.title);

        // "a" and "A" share one list; messages without lines are in none
        assertEquals(2, lMessages.shortNameToMessages.size());
        assertEquals(1, lMessages.shortNameToMessages.get("T1").size());
        // Key "A" holds message 101 (listed through "a") and message 107.
        assertEquals(2, lMessages.shortNameToMessages.get("A").size());
    }

    @Test
    public void brokenInputFailsTheParseAndAMissingStreamGivesNothing() throws Exception
    {
        // The three inputs are a document cut off inside a title, a well-formed HTML page and an
        // empty string. The HTML page is valid XML, so a wrong root element must also be reported
        // as an XmlPullParserException.
        String[] lBroken = {
            "<messages expirationDate=\"2030-06-21 18:45\"><message id=\"1\" type=\"trafic\" importanceLevel=\"normal\" scope=\"global\"><title>Cut",
            "<html><body>502 Bad Gateway</body></html>",
            "",
        };
        for(String lText : lBroken)
        {
            // The departure board service turns this into "loading failed"
            assertThrows(lText, XmlPullParserException.class, () -> parse(lText));
        }
        assertNull(MessagesParser.Parse(null));

        // An unreadable expiration date keeps the time of parsing
        long lBefore = System.currentTimeMillis();
        MessagesParser.Messages lMessages = parse("<messages expirationDate=\"tomorrow\"/>");
        assertEquals(0, lMessages.messages.size());
        // The 5000 ms tolerance covers the time between reading the clock and finishing the parse.
        assertEquals(lBefore, lMessages.expirationDate.getTimeInMillis(), 5000);
    }

    @Test
    public void missingAttributesKeepTheirDefaults() throws Exception
    {
        long lBefore = System.currentTimeMillis();
        // Message 7 has no type, importanceLevel or scope attribute, and the root has no
        // expirationDate, so every one of these falls back to its default.
        MessagesParser.Messages lMessages = parse("<messages><message id=\"7\"><title>Ligne 14</title>"
                + "<lines><line/><line shortName=\"14\"/></lines></message></messages>");

        assertEquals(lBefore, lMessages.expirationDate.getTimeInMillis(), 5000);
        MessagesParser.Message lMessage = lMessages.messages.get(0);
        assertEquals(MessagesParser.Type.empty, lMessage.type);
        assertEquals(MessagesParser.ImportanceLevel.empty, lMessage.importanceLevel);
        assertEquals(MessagesParser.Scope.empty, lMessage.scope);
        assertEquals(2, lMessage.lines.size());
        // The line without a shortName is still counted in lines but adds no key, so "14" is the
        // only key.
        assertEquals(Collections.singleton("14"), lMessages.shortNameToMessages.keySet());
    }

    private static MessagesParser.Messages parse(String pText) throws Exception
    {
        // The text is encoded as UTF-8 bytes, so the non-ASCII characters in the test data reach
        // the parser in the encoding the XML declaration names.
        return MessagesParser.Parse(new ByteArrayInputStream(pText.getBytes(StandardCharsets.UTF_8)));
    }
}
