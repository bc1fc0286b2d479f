/*
 * Checks DepartureBoardParser.Parse on a Tisséo departures JSON object: the stop's operator code,
 * each departure's date and time, real-time flag, line name and colour, and destination. A
 * departure with a dateTime in another form, or with none, is skipped on its own, while a missing
 * top-level part or an empty destination array makes the whole result null.
 */
package evlenor.tisseo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DepartureBoardParserTest
{
    @Test
    public void readsTheDeparturesAndSkipsEntriesWithoutAValidTime() throws Exception
    {
        DepartureBoardParser.DepartureBoard lBoard = DepartureBoardParser.Parse(new JSONObject(
                "{\"departures\":{\"stop\":{\"operatorCode\":\"1101\"},\"departure\":["
                + departure("2024-06-21 14:05:00", "yes", "(243,146,0)")
                + "," + departure("21/06/2024 14:10", "no", "(243,146,0)")
                + ",{\"realTime\":\"no\"}"
                + "," + departure("2024-06-21 14:15:00", "no", "orange") + "]}}"));

        assertEquals("1101", lBoard.operatorCode);
        // Four entries were given; the second, with a slashed date, and the third, with only
        // realTime, are dropped, leaving two.
        assertEquals(2, lBoard.departure.size());
        DepartureBoardParser.Departure lFirst = lBoard.departure.get(0);
        assertEquals(14, lFirst.dateTime.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, lFirst.dateTime.get(Calendar.MINUTE));
        assertEquals(21, lFirst.dateTime.get(Calendar.DAY_OF_MONTH));
        // realTime is the string yes or no in the JSON and a boolean here.
        assertTrue(lFirst.realTime);
        assertEquals("L2", lFirst.line.shortName);
        // The string (243,146,0) is read as the red, green and blue components of the line colour.
        assertEquals(Color.rgb(243, 146, 0), lFirst.line.color);
        // The destination's toString gives its name followed by the city name in parentheses.
        assertEquals("Université Est (TOULOUSE)", lFirst.destination.toString());
        // A colour not in "(r,g,b)" form falls back to black
        assertFalse(lBoard.departure.get(1).realTime);
        // Index 1 is now the fourth entry given, whose colour is orange.
        assertEquals(Color.BLACK, lBoard.departure.get(1).line.color);
    }

    @Test
    public void aBoardWithAMissingPartGivesNull() throws Exception
    {
        assertNull(DepartureBoardParser.Parse(new JSONObject("{\"error\":\"unknown stop\"}")));
        // Unlike a bad date, which skips a single departure, an empty destination array fails the
        // whole board.
        assertNull(DepartureBoardParser.Parse(new JSONObject(
                "{\"departures\":{\"stop\":{\"operatorCode\":\"1101\"},\"departure\":[{\"dateTime\":\"2024-06-21 14:05:00\","
                + "\"realTime\":\"no\",\"line\":{\"shortName\":\"L2\",\"color\":\"(1,2,3)\"},\"destination\":[]}]}}")));
    }

    private static String departure(String pDateTime, String pRealTime, String pColor)
    {
        // Line L2 and its one destination are fixed, so only date, real-time flag and colour vary.
        return "{\"dateTime\":\"" + pDateTime + "\",\"realTime\":\"" + pRealTime + "\",\"line\":{\"shortName\":\"L2\",\"color\":\""
                + pColor + "\"},\"destination\":[{\"name\":\"Université Est\",\"cityName\":\"TOULOUSE\"}]}";
    }
}
