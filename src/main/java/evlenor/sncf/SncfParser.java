/*
 * Parses an XML departure-board reply from an input stream into a small tree of immutable value
 * objects, returning null when the stream is null or the root element is not
 * ActionNextDepartureList. Parse starts the pull parser and hands off to
 * ReadActionNextDepartureList, which descends through Params, NextDepartureList, Stop, StopTime,
 * StopPoint, Mode, VehicleJourney, Destination, StopArea, City and Vehicle with one static Read
 * method per element. Each reader requires the parser to sit on its own start tag and returns with
 * the parser on the matching end tag, so its caller's loop resumes at the next sibling. Only a few
 * attributes and text values are kept; every other element is handed to VHelper.Skip.
 */
package evlenor.sncf;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import evlenor.map.VHelper;

public class SncfParser
{
    /**
     * Built by ReadVehicleJourney; the name comes from an attribute and is null when that
     * attribute is absent, while destination and vehicle stay null when their child element is
     * missing.
     */
    public static class VehicleJourney
    {
        public final String vehicleJourneyName;

        public final Destination destination;

        public final Vehicle vehicle;

        private VehicleJourney(String pVehicleJourneyName, Destination pDestination,
                Vehicle pVehicle)
        {
            super();
            vehicleJourneyName = pVehicleJourneyName;
            destination = pDestination;
            vehicle = pVehicle;
        }

    }

    public static class Destination
    {
        public final StopArea stopArea;

        private Destination(StopArea pStopArea)
        {
            super();
            stopArea = pStopArea;
        }

    }

    public static class Vehicle
    {

        public final String vehicleName;

        private Vehicle(String pVehicleName)
        {
            super();
            vehicleName = pVehicleName;
        }
    }

    /**
     * Root result of Parse; params or nextDepartureList is null when its child element is absent,
     * and if one appears twice the one read last is kept.
     */
    public static class SncfReply
    {
        public final Params params;

        public final List<Stop> nextDepartureList;

        private SncfReply(Params pParams, List<Stop> pNextDepartureList)
        {
            params = pParams;
            nextDepartureList = pNextDepartureList;
        }

    }

    public static class Params
    {
        public final String action;

        private Params(String pAction)
        {
            super();
            action = pAction;
        }

    }

    /**
     * Built by ReadStop; any of the three fields is null when its child element is missing from
     * the Stop element.
     */
    public static class Stop
    {
        public final Calendar stopTime;

        public final StopPoint stopPoint;

        public final VehicleJourney vehicleJourney;

        private Stop(Calendar pStopTime, StopPoint pStopPoint, VehicleJourney pVehicleJourney)
        {
            super();
            stopTime = pStopTime;
            stopPoint = pStopPoint;
            vehicleJourney = pVehicleJourney;
        }

    }

    public static class StopPoint
    {
        public final Mode mode;

        private StopPoint(Mode pMode)
        {
            super();
            mode = pMode;
        }
    }

    public static class Mode
    {
        public final String modeName;

        private Mode(String pModeName)
        {
            super();
            modeName = pModeName;
        }
    }

    /**
     * Filled from the StopAreaName attribute and an optional City child; either can be null.
     */
    public static class StopArea
    {
        public final String stopAreaName;

        public final City city;

        private StopArea(String pStopAreaName, City pCity)
        {
            super();
            stopAreaName = pStopAreaName;
            city = pCity;
        }
    }

    public static class City
    {
        public final String cityName;

        private City(String pCityName)
        {
            super();
            cityName = pCityName;
        }
    }

    // We don't use namespaces
    private static final String sNs = null;

    /**
     * Returns null without reading when pIn is null; a stream that is not well-formed XML surfaces
     * as XmlPullParserException or IOException from the parser calls.
     */
    public static SncfReply Parse(InputStream pIn) throws XmlPullParserException, IOException
    {
        SncfReply lReply = null;
        if (null != pIn)
        {
            XmlPullParser lParser = Xml.newPullParser();
            // Namespace processing is off, so tags are matched by their raw names and sNs can stay
            // null in every require call.
            lParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            lParser.setInput(pIn, null);
            // Moves to the first start tag, skipping whitespace and the prolog, so getName below
            // is the root element's name; non-whitespace text before it makes nextTag throw.
            lParser.nextTag();
            // Any other root element yields a null reply rather than an exception.
            if (lParser.getName().equals("ActionNextDepartureList"))
            {
                lReply = ReadActionNextDepartureList(lParser);
            }
        }
        return lReply;
    }

    /**
     * Collects the Params and NextDepartureList children of the root and wraps them in an
     * SncfReply; on return the parser sits on the root's end tag.
     */
    private static SncfReply ReadActionNextDepartureList(XmlPullParser pParser)
            throws XmlPullParserException, IOException
    {
        pParser.require(XmlPullParser.START_TAG, sNs, "ActionNextDepartureList");
        Params lParams = null;
        List<Stop> lNextDepartureList = null;
        // Each next() call moves one event forward; the loop ends at the first END_TAG seen at
        // this level, which is this element's own end tag only because each child reader leaves
        // the parser on its child's end tag.
        while (pParser.next() != XmlPullParser.END_TAG)
        {
            // Text, whitespace and other non-start events between children are ignored.
            if (pParser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            String lName = pParser.getName();
            if (lName.equals("Params"))
            {
                lParams = ReadParams(pParser);
            }
            else if (lName.equals("NextDepartureList"))
            {
                lNextDepartureList = ReadNextDepartureList(pParser);
            }
            else
            {
                // Children this reader does not know are passed to VHelper.Skip so their content
                // is not read as siblings.
                VHelper.Skip(pParser);
            }
        }
        return new SncfReply(lParams, lNextDepartureList);
    }

    /**
     * Keeps only the text of the action child; action stays an empty string when that child is
     * missing.
     */
    private static Params ReadParams(XmlPullParser pParser) throws XmlPullParserException,
            IOException
    {
        pParser.require(XmlPullParser.START_TAG, sNs, "Params");
        String lAction = "";
        while (pParser.next() != XmlPullParser.END_TAG)
        {
            if (pParser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            String lName = pParser.getName();
            if (lName.equals("action"))
            {
                lAction = ReadText(pParser);
            }

            else if (lName.equals("SafeMode"))
            {
                // The listed Params children are known but not kept and go to VHelper.Skip with a
                // false flag, while unlisted tags reach the one-argument Skip in the last branch.
                VHelper.Skip(pParser, false);
            }
            else if (lName.equals("stopareaexternalcode"))
            {
                VHelper.Skip(pParser, false);
            }
            else if (lName.equals("nbstop"))
            {
                VHelper.Skip(pParser, false);
            }
            else if (lName.equals("modeexternalcode"))
            {
                VHelper.Skip(pParser, false);
            }
            else if (lName.equals("interface"))
            {
                VHelper.Skip(pParser, false);
            }
            else if (lName.equals("login"))
            {
                VHelper.Skip(pParser, false);
            }
            else if (lName.equals("useadapted"))
            {
                VHelper.Skip(pParser, false);
            }
            else if (lName.equals("isadapted"))
            {
                VHelper.Skip(pParser, false);
            }
            else
            {
                VHelper.Skip(pParser);
            }
        }
        return new Params(lAction);
    }

    /**
     * Returns a list in document order with one entry per Stop child; the list is empty, not null,
     * when NextDepartureList has no Stop children.
     */
    private static List<Stop> ReadNextDepartureList(XmlPullParser pParser)
            throws XmlPullParserException, IOException
    {
        pParser.require(XmlPullParser.START_TAG, sNs, "NextDepartureList");
        List<Stop> lNextDepartureList = new ArrayList<Stop>();
        while (pParser.next() != XmlPullParser.END_TAG)
        {
            if (pParser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            String lName = pParser.getName();
            // Starts by looking for the entry tag
            if (lName.equals("Stop"))
            {
                Stop lStop = ReadStop(pParser);
                lNextDepartureList.add(lStop);
            }
            else
            {
                VHelper.Skip(pParser);
            }
        }
        return lNextDepartureList;
    }

    /**
     * Reads one Stop element; StopTime, StopPoint and VehicleJourney each replace the earlier
     * value if they repeat, and the arrival time, transday flag and name-at-stop children are
     * skipped.
     */
    private static Stop ReadStop(XmlPullParser pParser) throws XmlPullParserException, IOException
    {
        pParser.require(XmlPullParser.START_TAG, sNs, "Stop");
        Calendar lStopTime = null;
        StopPoint lStopPoint = null;
        VehicleJourney lVehicleJourney = null;
        while (pParser.next() != XmlPullParser.END_TAG)
        {
            if (pParser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            String lName = pParser.getName();
            // Starts by looking for the entry tag
            if (lName.equals("StopTime"))
            {
                lStopTime = ReadStopTime(pParser);
            }
            else if (lName.equals("StopPoint"))
            {
                lStopPoint = ReadStopPoint(pParser);
            }
            else if (lName.equals("VehicleJourney"))
            {
                lVehicleJourney = ReadVehicleJourney(pParser);
            }
            else if (lName.equals("StopArrivalTime"))
            {
                VHelper.Skip(pParser, false);
            }
            else if (lName.equals("IsTransday"))
            {
                VHelper.Skip(pParser, false);
            }
            else if (lName.equals("VehicleJourneyNameAtStop"))
            {
                VHelper.Skip(pParser, false);
            }
            else
            {
                VHelper.Skip(pParser);
            }
        }
        Stop lStop = new Stop(lStopTime, lStopPoint, lVehicleJourney);
        return lStop;
    }

    /**
     * Builds a Calendar from the Day, Hour and Minute child texts, relative to the current time on
     * the device.
     */
    private static Calendar ReadStopTime(XmlPullParser pParser) throws XmlPullParserException,
            IOException
    {
        pParser.require(XmlPullParser.START_TAG, sNs, "StopTime");
        String lDay = "";
        String lHour = "";
        String lMinute = "";
        // If Day, Hour or Minute is missing, its text stays empty and Integer.parseInt below
        // throws NumberFormatException, which is unchecked and not among the declared exceptions.
        while (pParser.next() != XmlPullParser.END_TAG)
        {
            if (pParser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            String lName = pParser.getName();
            // Starts by looking for the entry tag
            if (lName.equals("Day"))
            {
                lDay = ReadText(pParser);
            }
            else if (lName.equals("Hour"))
            {
                lHour = ReadText(pParser);
            }
            else if (lName.equals("Minute"))
            {
                lMinute = ReadText(pParser);
            }
            else if (lName.equals("TotalSeconds"))
            {
                VHelper.Skip(pParser, false);
            }
            else
            {
                VHelper.Skip(pParser);
            }
        }
        // Starts from now in the default time zone, so seconds and milliseconds keep the current
        // clock values while hour and minute are overwritten.
        Calendar lStopTime = Calendar.getInstance();
        lStopTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(lHour));
        lStopTime.set(Calendar.MINUTE, Integer.parseInt(lMinute));
        // Day is added as an offset in days, not set as a date: with Day "1", Hour "7" and Minute
        // "5" the result is tomorrow at 07:05; a negative Day moves into the past, and add rolls
        // over month ends.
        lStopTime.add(Calendar.DAY_OF_MONTH, Integer.parseInt(lDay));
        return lStopTime;
    }

    /**
     * Keeps only the Mode child; address, equipment, city, stop area and coordinates are skipped,
     * and the mode is null when Mode is absent.
     */
    private static StopPoint ReadStopPoint(XmlPullParser pParser)
            throws XmlPullParserException, IOException
    {
        pParser.require(XmlPullParser.START_TAG, sNs, "StopPoint");
        Mode lMode = null;
        while (pParser.next() != XmlPullParser.END_TAG)
        {
            if (pParser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            String lName = pParser.getName();
            // Starts by looking for the entry tag
            if (lName.equals("Mode"))
            {
                lMode = ReadMode(pParser);
            }
            else if (lName.equals("StopPointAddress"))
            {
                VHelper.Skip(pParser, false);
            }
            else if (lName.equals("Equipment"))
            {
                VHelper.Skip(pParser, false);
            }
            else if (lName.equals("City"))
            {
                VHelper.Skip(pParser, false);
            }
            else if (lName.equals("StopArea"))
            {
                VHelper.Skip(pParser, false);
            }
            else if (lName.equals("Coord"))
            {
                VHelper.Skip(pParser, false);
            }
            else
            {
                VHelper.Skip(pParser);
            }
        }
        return new StopPoint(lMode);
    }

    private static Mode ReadMode(XmlPullParser pParser) throws XmlPullParserException, IOException
    {
        pParser.require(XmlPullParser.START_TAG, sNs, "Mode");
        // Attributes can be read only while the parser is on the start tag, so the ModeName value
        // is taken before the loop advances; it is null if the attribute is absent.
        String lModeName = pParser.getAttributeValue(null, "ModeName");
        // Nothing inside Mode is kept; every child element is skipped, only to reach Mode's end
        // tag.
        while (pParser.next() != XmlPullParser.END_TAG)
        {
            if (pParser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            else
            {
                VHelper.Skip(pParser);
            }
        }
        return new Mode(lModeName);
    }

    /**
     * The name attribute is read before descending, as attributes are lost once the parser moves
     * on; a Mode child here is skipped, unlike the one under StopPoint.
     */
    private static VehicleJourney ReadVehicleJourney(XmlPullParser pParser)
            throws XmlPullParserException, IOException
    {
        pParser.require(XmlPullParser.START_TAG, sNs, "VehicleJourney");
        String lVehicleJourneyName = pParser.getAttributeValue(null, "VehicleJourneyName");
        Destination lDestination = null;
        Vehicle lVehicle = null;
        while (pParser.next() != XmlPullParser.END_TAG)
        {
            if (pParser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            String lName = pParser.getName();
            // Starts by looking for the entry tag
            if (lName.equals("Destination"))
            {
                lDestination = ReadDestination(pParser);
            }
            else if (lName.equals("Vehicle"))
            {
                lVehicle = ReadVehicle(pParser);
            }
            else if (lName.equals("Route"))
            {
                VHelper.Skip(pParser, false);
            }
            else if (lName.equals("Mode"))
            {
                VHelper.Skip(pParser, false);
            }
            else if (lName.equals("Company"))
            {
                VHelper.Skip(pParser, false);
            }
            else if (lName.equals("ValidityPattern"))
            {
                VHelper.Skip(pParser, false);
            }
            else if (lName.equals("VJOnBoardServiceList"))
            {
                VHelper.Skip(pParser, false);
            }
            else if (lName.equals("VJBookingTypeList"))
            {
                VHelper.Skip(pParser, false);
            }
            else
            {
                VHelper.Skip(pParser);
            }
        }
        return new VehicleJourney(lVehicleJourneyName, lDestination, lVehicle);
    }

    /**
     * Wraps the StopArea child, or null if none appears.
     */
    private static Destination ReadDestination(XmlPullParser pParser)
            throws XmlPullParserException, IOException
    {
        pParser.require(XmlPullParser.START_TAG, sNs, "Destination");
        StopArea lStopArea = null;
        while (pParser.next() != XmlPullParser.END_TAG)
        {
            if (pParser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            String lName = pParser.getName();
            if (lName.equals("StopArea"))
            {
                lStopArea = ReadStopArea(pParser);
            }
            else
            {
                VHelper.Skip(pParser);
            }
        }
        return new Destination(lStopArea);
    }

    /**
     * Reads the StopAreaName attribute first, then the City child; Coord and unknown children are
     * skipped.
     */
    private static StopArea ReadStopArea(XmlPullParser pParser) throws XmlPullParserException,
            IOException
    {
        pParser.require(XmlPullParser.START_TAG, sNs, "StopArea");
        String lStopAreaName = pParser.getAttributeValue(null, "StopAreaName");
        City lCity = null;
        while (pParser.next() != XmlPullParser.END_TAG)
        {
            if (pParser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            String lName = pParser.getName();
            // Starts by looking for the entry tag
            if (lName.equals("City"))
            {
                lCity = ReadCity(pParser);
            }
            else if (lName.equals("Coord"))
            {
                VHelper.Skip(pParser, false);
            }
            else
            {
                VHelper.Skip(pParser);
            }
        }
        return new StopArea(lStopAreaName, lCity);
    }

    /**
     * Keeps only the CityName attribute; Country and any other child elements are skipped so the
     * parser ends on City's end tag.
     */
    private static City ReadCity(XmlPullParser pParser) throws XmlPullParserException, IOException
    {
        pParser.require(XmlPullParser.START_TAG, sNs, "City");
        String lCityName = pParser.getAttributeValue(null, "CityName");
        while (pParser.next() != XmlPullParser.END_TAG)
        {
            if (pParser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            String lName = pParser.getName();
            // Starts by looking for the entry tag
            if (lName.equals("Country"))
            {
                VHelper.Skip(pParser, false);
            }
            else
            {
                VHelper.Skip(pParser);
            }
        }
        return new City(lCityName);
    }

    private static Vehicle ReadVehicle(XmlPullParser pParser) throws XmlPullParserException,
            IOException
    {
        pParser.require(XmlPullParser.START_TAG, sNs, "Vehicle");
        // The Vehicle element is expected to hold no child elements or text, so that nextTag lands
        // directly on its end tag; non-whitespace text inside would make nextTag throw.
        String lVehicleName = pParser.getAttributeValue(null, "VehicleName");
        // only the attribute is needed, move on to the end tag
        pParser.nextTag();
        return new Vehicle(lVehicleName);
    }

    /**
     * Called on a start tag; joins every TEXT event up to that element's end tag and skips nested
     * elements, so mixed or split text comes back as one string, and an empty element gives an
     * empty string.
     */
    private static String ReadText(XmlPullParser pParser) throws XmlPullParserException, IOException
    {
        String lText = "";
        while (pParser.next() != XmlPullParser.END_TAG)
        {
            switch (pParser.getEventType())
            {
                case XmlPullParser.START_TAG:
                    VHelper.Skip(pParser);
                    break;
                case XmlPullParser.TEXT:
                    // Text can arrive in several TEXT events, hence the appending instead of a
                    // single read.
                    lText += pParser.getText();
                    break;
            }
        }
        return lText;
    }

}
