/*
 * Parses an XML feed of messages into immutable Messages, Message and Line objects with an Android
 * pull parser. Parse places the parser on the root element and hands it to ReadMessages, which
 * walks the <message> children through ReadMessage; that method reads title, content and url text
 * through NextText and line references through ReadLines and ReadLine. Each Read method expects
 * the parser on its element's start tag and returns with it on the matching end tag, so the
 * caller's next() loop resumes at the right depth. Unknown elements at any level are consumed
 * whole by skip. Messages then indexes each message under the upper-cased short names of its
 * lines.
 */
package evlenor.tisseo;

import android.annotation.SuppressLint;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// =================================================================================================
public class MessagesParser
{
    // =============================================================================================
    public static Messages Parse(InputStream pInputStream) throws XmlPullParserException, IOException
    {
        Messages result = null;

        // A null stream gives a null result rather than an exception, so callers must check for
        // null.
        if (pInputStream != null)
        {
            XmlPullParser lParser = Xml.newPullParser();
            // With namespace processing off, element names are matched as plain strings, and the
            // null namespace passed to require and getAttributeValue matches them.
            lParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser work out the encoding from the XML declaration or
            // from the stream itself.
            lParser.setInput(pInputStream, null /* InputEncoding */);
            // nextTag moves past the prolog and whitespace to the root start tag, which
            // ReadMessages then requires to be <messages>; any other root throws
            // XmlPullParserException.
            lParser.nextTag();
            result = ReadMessages(lParser);
        }

        return result;
    }

    // =============================================================================================
    public static class Messages
    {
        /**
         * Taken from the root expirationDate attribute, or the time of parsing when that attribute
         * is missing or cannot be parsed.
         */
        public final Calendar expirationDate;
        public final List<Message> messages;

        /**
         * Keys are line short names upper-cased with the device default locale; each value lists,
         * in feed order, the messages that name that line.
         */
        public final Map<String, List<Message>> shortNameToMessages;

        /**
         * Builds the index once: each line of each message that has a short name adds the message
         * under that name's upper-cased key, and the list is created on first use. Example:
         * message m1 with lines "a" and "B" and message m2 with line "b" give "A" -> [m1] and "B"
         * -> [m1, m2]. A message that names the same line twice is added twice to that list.
         */
        @SuppressLint("DefaultLocale")
        private Messages(Calendar pExpirationDate, List<Message> pMessages)
        {
            expirationDate = pExpirationDate;
            messages = pMessages;

            // Build map
            shortNameToMessages = new HashMap<>();
            for (Message lMessage : messages)
            {
                // lines is null when the <message> had no <lines> element, and such a message
                // appears only in the messages list.
                if (lMessage.lines != null)
                {
                    for (Line lLine : lMessage.lines)
                    {
                        // A line without a short name has no key.
                        if (lLine.shortName == null)
                        {
                            continue;
                        }
                        if (!shortNameToMessages.containsKey(lLine.shortName.toUpperCase()))
                        {
                            shortNameToMessages.put(lLine.shortName.toUpperCase(), new ArrayList<Message>());
                        }
                        shortNameToMessages.get(lLine.shortName.toUpperCase()).add(lMessage);
                    }
                }
            }
        }
    }

    // =============================================================================================
    public static class Message
    {
        public final Type type;
        public final ImportanceLevel importanceLevel;
        public final Scope scope;
        public final long id;

        public final String title;
        public final String content;
        public final String url;

        public final List<Line> lines;

        private Message(Type pType,
                        ImportanceLevel pImportanceLevel,
                        Scope pScope,
                        long pId,
                        String pTitle,
                        String pContent,
                        String pUrl,
                        List<Line> pLines)
        {
            type = pType;
            importanceLevel = pImportanceLevel;
            scope = pScope;
            id = pId;
            title = pTitle;
            content = pContent;
            url = pUrl;
            lines = pLines;
        }
    }

    // =============================================================================================
    public static enum Type
    {
        /**
         * empty stands for a missing or unrecognised type attribute.
         */
        empty,
        communication,
        trafic;

        /**
         * Matching is exact and case-sensitive; null or any other text maps to empty, so unknown
         * feed values never throw.
         */
        private static Type fromString(String pString)
        {
            return "communication".equals(pString) ? Type.communication :
                    "trafic".equals(pString) ? Type.trafic :
                            Type.empty;
        }
    }

    // =============================================================================================
    public static enum ImportanceLevel
    {
        /**
         * empty covers a missing or unknown importanceLevel attribute, using the same exact
         * matching as Type.
         */
        empty,
        important,
        normal;

        private static ImportanceLevel fromString(String pString)
        {
            return "important".equals(pString) ? ImportanceLevel.important :
                    "normal".equals(pString) ? ImportanceLevel.normal :
                            ImportanceLevel.empty;
        }
    }

    // =============================================================================================
    public static enum Scope
    {
        /**
         * empty covers a missing or unknown scope attribute.
         */
        empty,
        global,
        event,
        line;

        private static Scope fromString(String pString)
        {
            return "global".equals(pString) ? Scope.global :
                    "event".equals(pString) ? Scope.event :
                            "line".equals(pString) ? Scope.line :
                                    Scope.empty;
        }
    }

    // =============================================================================================
    public static class Line
    {
        /**
         * Comes from the shortName attribute; it is null when that attribute is absent, and such
         * lines are left out of shortNameToMessages.
         */
        public final String shortName;

        private Line(String pShortName)
        {
            shortName = pShortName;
        }
    }


	// #############################################################################################
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    // =============================================================================================
    private static Messages ReadMessages(XmlPullParser pParser) throws XmlPullParserException, IOException
    {
        // The parser must be on <messages>; anything else throws XmlPullParserException before any
        // state is read.
        pParser.require(XmlPullParser.START_TAG, null, "messages");
        // Defaults to the current time, which is kept when the attribute is missing or cannot be
        // parsed.
        Calendar lExpirationDate = Calendar.getInstance();
        // Attributes can only be read while the parser is on the start tag, so this happens before
        // the child loop below.
        final String lExpirationDateString = pParser.getAttributeValue(null, "expirationDate");
        try
        {
            if (lExpirationDateString != null)
            {
                // Parsed with the shared sDateFormat pattern (year-month-day hour:minute) in the
                // device default time zone. Text whose beginning does not fit the pattern throws
                // ParseException and leaves the current time in place.
                lExpirationDate.setTime(sDateFormat.parse(lExpirationDateString));
            }
        }
        catch (ParseException e)
        {
            // The failure is only logged, and parsing continues with the default expiration date.
            final String lMsg = String.format(
                    "MessagesParser.ReadMessages() Imposible to parse \"%s\": \"%s\"",
                    "expirationDate", lExpirationDateString);
            Log.e("vvv", lMsg);
            e.printStackTrace();
        }

        List<Message> lMessages = new ArrayList<>();

        // ReadMessage or skip consumes each child up to its own end tag, so the first END_TAG seen
        // at this level is </messages>. Text and whitespace events are passed over.
        while (pParser.next() != XmlPullParser.END_TAG)
        {
            if (pParser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            String lName = pParser.getName();
            // Only <message> children become Message objects; other elements and their contents
            // are thrown away.
            if (lName.equals("message"))
            {
                Message lMessage = ReadMessage(pParser);
                lMessages.add(lMessage);
            }
            else
            {
                skip(pParser);
            }
        }

        return new Messages(lExpirationDate, lMessages);
    }

    // =============================================================================================
    private static Message ReadMessage(XmlPullParser pParser) throws XmlPullParserException, IOException
    {
        pParser.require(XmlPullParser.START_TAG, null, "message");
        // All attributes are read here, before the loop below moves the parser off the start tag.
        final Type lType = Type.fromString(pParser.getAttributeValue(null, "type"));
        final ImportanceLevel lImportanceLevel =
                ImportanceLevel.fromString(pParser.getAttributeValue(null, "importanceLevel"));
        final Scope lScope = Scope.fromString(pParser.getAttributeValue(null, "scope"));
        // The id attribute is required. When it is missing, Long.parseLong receives null and
        // throws NumberFormatException, as it also does for non-numeric text, and the whole parse
        // fails.
        final long lId = Long.parseLong(pParser.getAttributeValue(null, "id"));

		String lTitle = null;
		String lContent = null;
		String lUrl = null;
		// A child that never appears leaves its value null, and a repeated child overwrites the
		// earlier value.
		List<Line> lLines = null;

        while (pParser.next() != XmlPullParser.END_TAG)
        {
            if (pParser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            final String lName = pParser.getName();

            if (lName.equals("title"))
            {
                lTitle = ReadTitle(pParser);
            }
            else if (lName.equals("content"))
            {
                lContent = ReadContent(pParser);
            }
            else if (lName.equals("url"))
            {
                lUrl = ReadUrl(pParser);
            }
            else if (lName.equals("lines"))
            {
                lLines = ReadLines(pParser);
            }
            else
            {
				// Note! We went through an xml tag we do no know; skip it.
				skip(pParser);
            }
        }

        return new Message(lType, lImportanceLevel, lScope, lId, lTitle, lContent, lUrl, lLines);
    }

    // =============================================================================================
    private static String ReadTitle(XmlPullParser pParser) throws XmlPullParserException, IOException
    {
        pParser.require(XmlPullParser.START_TAG, null, "title");
        return NextText(pParser);
    }

    // =============================================================================================
    private static String ReadContent(XmlPullParser pParser) throws XmlPullParserException, IOException
    {
        pParser.require(XmlPullParser.START_TAG, null, "content");
        return NextText(pParser);
    }

    // =============================================================================================
    private static String ReadUrl(XmlPullParser pParser) throws XmlPullParserException, IOException
    {
        pParser.require(XmlPullParser.START_TAG, null, "url");
        return NextText(pParser);
    }

    // =============================================================================================
    private static String NextText(XmlPullParser pParser) throws XmlPullParserException, IOException
    {
        // nextText returns the element's text (an empty string for an empty element) and throws if
        // the element has child elements. The loop makes sure the parser rests on an END_TAG
        // before returning, so the caller's next() steps past this element.
        String lText = pParser.nextText();
        while (pParser.getEventType() != XmlPullParser.END_TAG)
        {
            pParser.next();
        }
        return lText;
    }

    // =============================================================================================
    private static List<Line> ReadLines(XmlPullParser pParser) throws XmlPullParserException, IOException
    {
        pParser.require(XmlPullParser.START_TAG, null, "lines");

        List<Line> lLines = new ArrayList<>();

        // As with the other readers, each child is consumed to its end tag, so this loop stops at
        // </lines>.
        while (pParser.next() != XmlPullParser.END_TAG)
        {
            if (pParser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            String lName = pParser.getName();
            if (lName.equals("line"))
            {
                Line lLine = ReadLine(pParser);
                lLines.add(lLine);
            }
            else
            {
                skip(pParser);
            }
        }

        return lLines;
    }

    // =============================================================================================
    private static Line ReadLine(XmlPullParser pParser) throws XmlPullParserException, IOException
    {
        pParser.require(XmlPullParser.START_TAG, null, "line");
        // shortName may be null; all other attributes of <line> are ignored.
        String lShortName = pParser.getAttributeValue(null, "shortName");

        // Any nested elements are skipped, so the method returns with the parser on </line>.
        while (pParser.next() != XmlPullParser.END_TAG)
        {
            if (pParser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            skip(pParser);
        }

        return new Line(lShortName);
    }

    // =============================================================================================
    private static void skip(XmlPullParser parser)
            throws XmlPullParserException, IOException
    {
        // Precondition: the parser must be on a start tag, otherwise IllegalStateException is
        // thrown.
        if (parser.getEventType() != XmlPullParser.START_TAG)
        {
            throw new IllegalStateException();
        }
        // depth counts the elements still open. Example starting on <a> of <a><b/></a>: START b
        // gives 2, END b gives 1, END a gives 0, which leaves the parser on </a> as the callers'
        // loops expect.
        int depth = 1;
        while (depth != 0)
        {
            switch (parser.next())
            {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
