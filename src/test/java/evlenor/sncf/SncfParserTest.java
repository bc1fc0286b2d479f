/*
 * Checks SncfParser.Parse on next-departure XML: the action parameter, each Stop with its time,
 * mode, journey, destination and vehicle, and the Day field that moves a departure to the next
 * day. The stop helper builds one complete Stop element from its arguments, and xml wraps a string
 * as a UTF-8 stream. A well-formed document of another kind gives null, while a reply cut short or
 * missing a number throws.
 */
package evlenor.sncf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class SncfParserTest
{
    @Test
    public void readsTheNextTrainsWithTheirDayOffset() throws Exception
    {
        SncfParser.SncfReply lReply = SncfParser.Parse(xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ActionNextDepartureList>"
                + "<Params><action>nextdeparture</action><nbstop>10</nbstop></Params><NextDepartureList>"
                + stop("0", "14", "5", "865432", "Montauban") + stop("1", "6", "10", "860101", "Castelnaudary")
                + "</NextDepartureList></ActionNextDepartureList>"));

        assertEquals("nextdeparture", lReply.params.action);
        assertEquals(2, lReply.nextDepartureList.size());
        SncfParser.Stop lFirst = lReply.nextDepartureList.get(0);
        // The Hour and Minute elements become the calendar's hour of day and minute, 14 and 5.
        assertEquals(14, lFirst.stopTime.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, lFirst.stopTime.get(Calendar.MINUTE));
        assertEquals("Train TER", lFirst.stopPoint.mode.modeName);
        assertEquals("865432", lFirst.vehicleJourney.vehicleJourneyName);
        assertEquals("Montauban", lFirst.vehicleJourney.destination.stopArea.stopAreaName);
        assertEquals("Toulouse", lFirst.vehicleJourney.destination.stopArea.city.cityName);
        assertEquals("TER", lFirst.vehicleJourney.vehicle.vehicleName);

        // Day 1 moves the departure to tomorrow; the expected day comes from Calendar adding one
        // day, so month and year ends are covered by comparing DAY_OF_YEAR.
        Calendar lTomorrow = Calendar.getInstance();
        lTomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Calendar lSecond = lReply.nextDepartureList.get(1).stopTime;
        assertEquals(lTomorrow.get(Calendar.DAY_OF_YEAR), lSecond.get(Calendar.DAY_OF_YEAR));
        assertEquals(6, lSecond.get(Calendar.HOUR_OF_DAY));
        assertEquals("Castelnaudary", lReply.nextDepartureList.get(1).vehicleJourney.destination.stopArea.stopAreaName);

        // An empty NextDepartureList gives a reply with an empty list, not null.
        lReply = SncfParser.Parse(xml("<ActionNextDepartureList><NextDepartureList/></ActionNextDepartureList>"));
        assertEquals(0, lReply.nextDepartureList.size());
    }

    @Test
    public void brokenRepliesThrowAndOtherRepliesGiveNull() throws Exception
    {
        assertNull(SncfParser.Parse(null));
        // A well-formed document with another root gives null here, where VOsmResponseParser
        // throws on the same HTML.
        assertNull(SncfParser.Parse(xml("<html><body>Error</body></html>")));
        // The first 40 characters of a stop end inside the closing tag of Hour, after
        // "<Stop><StopTime><Day>0</Day><Hour>14", so the parser throws.
        assertThrows(XmlPullParserException.class, "<ActionNextDepartureList><NextDepartureList>" + stop("0", "14", "5", "1", "A").substring(0, 40));
        // A StopTime without an Hour element fails with NumberFormatException, so a missing time
        // part is reported while numbers are parsed.
        assertThrows(NumberFormatException.class, "<ActionNextDepartureList><NextDepartureList>"
                + "<Stop><StopTime><Day>0</Day><Minute>5</Minute></StopTime></Stop></NextDepartureList></ActionNextDepartureList>");
    }

    /**
     * Same pattern as in the OSM parser test: any exception is caught, then its class must match
     * exactly.
     */
    private static void assertThrows(Class<? extends Exception> pExpected, String pXml) throws Exception
    {
        assertEquals(pXml, pExpected, Assert.assertThrows(pXml, Exception.class, () -> SncfParser.Parse(xml(pXml))).getClass());
    }

    private static String stop(String pDay, String pHour, String pMinute, String pJourney, String pTo)
    {
        // TotalSeconds is 0 in every stop and the mode, city and vehicle names are fixed, so only
        // day, time, journey and destination vary.
        return "<Stop><StopTime><Day>" + pDay + "</Day><Hour>" + pHour + "</Hour><Minute>" + pMinute + "</Minute><TotalSeconds>0</TotalSeconds></StopTime>"
                + "<StopPoint><Mode ModeName=\"Train TER\"/></StopPoint><VehicleJourney VehicleJourneyName=\"" + pJourney + "\">"
                + "<Destination><StopArea StopAreaName=\"" + pTo + "\"><City CityName=\"Toulouse\"/></StopArea></Destination>"
                + "<Vehicle VehicleName=\"TER\"/></VehicleJourney></Stop>";
    }

    private static InputStream xml(String pXml)
    {
        return new ByteArrayInputStream(pXml.getBytes(StandardCharsets.UTF_8));
    }
}
