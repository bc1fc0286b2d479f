/*
 * Draws the device location on a VMapView as a translucent circle scaled to the fix accuracy, a
 * solid dot and a black outline ring, with the dot and ring sized in density-independent units.
 * Nothing is drawn until setLocation supplies a Location, and taps are never consumed.
 */
package evlenor.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;

public class VMyLocationOverlay implements VOverlay
{
	private Location mLocation = null;
	private float mDisplayDensity = 1f;

	VMyLocationOverlay(Context pContext)
	{
		Resources lResources = pContext.getResources();
		// Pixels per density-independent unit, used to size the dot, ring and stroke.
		mDisplayDensity = lResources.getDisplayMetrics().density;
	}

	@Override
	public void finalize()
	{
		mLocation = null;
		try { super.finalize(); }
		catch(Throwable throwable) { throwable.printStackTrace(); }
	}

	@Override
	public void draw(Canvas pCanvas, VMapView pMapView)
	{
		if(mLocation != null)
		{
			PointF lPixPos = pMapView.degToPix(new double[] { mLocation.getLatitude(), mLocation.getLongitude() });
			float lAccuracy = mLocation.getAccuracy();

			// degToPix may return null, and then nothing is drawn.
			if(lPixPos != null)
			{
				Paint lPaint = new Paint();
				double lRadius;

				// The accuracy in metres is converted to pixels at the fix's latitude.
				lRadius = pMapView.metresToPixels(lAccuracy, mLocation.getLatitude());
				lPaint.setColor(0xFF0061C8);
				// Alpha is set after setColor, because setColor overwrites the alpha with the 0xFF
				// in the colour.
				lPaint.setAlpha(40);
				lPaint.setStyle(Paint.Style.FILL);
				pCanvas.drawCircle(lPixPos.x, lPixPos.y, (float)lRadius, lPaint);

				lPaint.setColor(0xFF0061C8);
				lPaint.setStyle(Paint.Style.FILL);
				lPaint.setAlpha(255);
				// With density 2, the dot is 10 px and the ring 14 px with a 2 px stroke.
				lRadius = 5.0f * mDisplayDensity;
				pCanvas.drawCircle(lPixPos.x, lPixPos.y, (float)lRadius, lPaint);

				lPaint.setColor(0xFF000000);
				lPaint.setStyle(Paint.Style.STROKE);
				lPaint.setStrokeWidth(1.0f * mDisplayDensity);
				lRadius = 7.0f * mDisplayDensity;
				pCanvas.drawCircle(lPixPos.x, lPixPos.y, (float)lRadius, lPaint);
			}
		}
	}

	public boolean onTap(PointF pPosition, VMapView pMapView)
	{
		// Always returns false, so taps pass on to other handlers.
		return false;
	}

	public void setLocation(Location pLocation)
	{
		mLocation = pLocation;
	}

	public Location getLocation()
	{
		return mLocation;
	}
}
