/*
 * Turns a departures JSON object into an immutable DepartureBoard. Parse reads the stop's operator
 * code, then walks the departure array. For each entry that has a dateTime it builds one
 * Departure, holding a Line (a short name plus an Android color int from ParseColor) and a
 * Destination. A bad date skips only that departure, while any missing key or wrong type aborts
 * the whole parse and yields null. The result types have private constructors, so their values
 * come only from Parse.
 */
package evlenor.tisseo;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepartureBoardParser
{

	public static DepartureBoard Parse(JSONObject jObject)
	{
		DepartureBoard lDepartureBoard = null;
		
		// The catch sits outside the loop, so if one departure lacks, say, its line object, every
		// departure already built is discarded and the method returns null.
		try
		{
			JSONObject lDB = jObject.getJSONObject("departures");
			
			JSONObject lStop = lDB.getJSONObject("stop");
			final String lOpCode = lStop.getString("operatorCode");
		
				
			JSONArray	lDepArray = lDB.getJSONArray("departure");
			List<Departure> lDepartureList = new ArrayList<Departure>();
			for (int lIt = 0 ; lIt < lDepArray.length() ; ++lIt)
			{
				JSONObject lDep = lDepArray.getJSONObject(lIt);
				// Entries without a dateTime are skipped without any log and never reach the
				// board.
				if (lDep.has("dateTime"))
				{
					final String lDateTime = lDep.getString("dateTime");
					// Only the exact string "yes" marks real time; "Yes" or "true" give false.
					final boolean lRealTime = "yes".equals(lDep.getString("realTime"));

					// Line
					JSONObject jLine = lDep.getJSONObject("line");
					String shortName = jLine.getString("shortName");
					final String lColorString = jLine.getString("color");
					final Line lLine = new Line(shortName, ParseColor(lColorString));

					// Destination
					JSONArray jDestArray = lDep.getJSONArray("destination");
					// Only the first destination is kept; an empty destination array throws
					// JSONException and so fails the whole board.
					JSONObject jDest = jDestArray.getJSONObject(0);
					final String lDestName = jDest.getString("name");
					final String lCityName = jDest.getString("cityName");
					final Destination lDest = new Destination(lDestName,lCityName);

					 try
					 {
						 Departure lDeparture = new Departure(lDateTime, lRealTime, lLine, lDest);
						 lDepartureList.add(lDeparture);
					 }
					 catch (ParseException e)
					 {
						 Log.e("vvv", "DepartureBoardParser.Parse(): Date format invalid: "+lDateTime);
						 e.printStackTrace();
					 }
				}
			}

			lDepartureBoard = new DepartureBoard(lOpCode, lDepartureList);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return lDepartureBoard;
	}

	/**
	 * Expects "(r,g,b)" with three integer parts. "(255,128,0)" loses its brackets, splits into
	 * 255, 128 and 0, and becomes Color.rgb(255,128,0). Any other number of parts falls back to
	 * black with a warning.
	 */
	private static int ParseColor(String pColorString)
	{
		int lColor;
		String lColorString = pColorString;
		lColorString = lColorString.replace("(", "").replace(")","");
		String [] lColorSplit = lColorString.split(",");
		if (lColorSplit.length != 3)
		{
			Log.w("vvv", "Parse color of "+pColorString+" failed.");
			lColor = Color.BLACK;
		} else
		{
			final int lRed = Integer.parseInt(lColorSplit[0]);
			final int lGreen = Integer.parseInt(lColorSplit[1]);
			final int lBlue = Integer.parseInt(lColorSplit[2]);
			lColor = Color.rgb(lRed,lGreen,lBlue);
		}
		return lColor;
	}


	public static class DepartureBoard
	{
		public final String operatorCode;
		public final List<Departure> departure;
		
		private DepartureBoard(String pOperatorCode, List<Departure> pDeparture)
		{
			operatorCode = pOperatorCode;
			departure = pDeparture;
		}
	}

	public static class Departure
	{
		@SuppressLint("SimpleDateFormat")
		private static SimpleDateFormat sDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		public final Calendar dateTime;
		public final boolean realTime;
		public final Line line;
		public final Destination destination;
		
		private Departure(String pDateTime, boolean pRealTime, Line pLine, Destination pDestination) throws ParseException
		{
			final Date lDate = sDateTimeFormat.parse(pDateTime);
			dateTime = Calendar.getInstance();
			dateTime.setTime(lDate);
			realTime = pRealTime;
			line = pLine;
			destination = pDestination;
		}
	}

	public static class Line
	{
		public final String shortName;
		public final int color;

		private Line(String pShortName, int pColor)
		{
			shortName = pShortName;
			color = pColor;
		}
	}

	public static class Destination
	{
		final String name;
		final String cityName;
		
		private Destination(String pName, String pCityName)
		{
			name = pName;
			cityName = pCityName;
		}
		
		@Override
		public String toString()
		{
			// Renders as name then city in brackets, so a destination "Gare" in "Ville" shows as
			// "Gare (Ville)".
			return name+" ("+cityName+")";
		}
	}
}
