package evlenor.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;

/**
 * Draws a two-part scale bar in the bottom-right corner, metric on the upper half and imperial on
 * the lower, both sharing the right edge.
 */
public class MapScaleOverlay implements VOverlay {		
	private static double sMilesToMeters = 1609.344;
	private static double sMetresToMiles = 1.0/sMilesToMeters;
	private static double sFootToMeters = 0.3048;
	private static double sMetresToFoot = 1.0/sFootToMeters;
	
	private float mDisplayDensity = 1.0f;
	
	public MapScaleOverlay(Context pContext) {
		// Mesure la densite
		Resources lResources = pContext.getResources();
		mDisplayDensity = lResources.getDisplayMetrics().density;
	}
	
	/**
	 * @see evlenor.map.VOverlay.finalize
	 */
	@Override
	public void finalize() {		
	}

	/**
	 * @see evlenor.map.VOverlay.draw
	 */	
	@Override 
	public void draw(Canvas pCanvas, VMapView pMapView) {
		// Calcule l'echelle
		double lMinScaleLength = 40.0f *mDisplayDensity; // Longueur minimale de l'echelle en pixels 
		
		final double lCentralLatitude = pMapView.getCurrentCentralLatLon()[0];
		// The minimum bar is 40 dp. Its length in metres depends on latitude, so it is measured at
		// the map centre.
		double lMinScaleLengthInMetres = pMapView.pixelsToMetres(lMinScaleLength, lCentralLatitude);
			
		// Rounding up keeps the bar at least 40 dp long, e.g. 12 m becomes a 20 m bar.
		double lScaleLengthInMetres = roundUpScale(lMinScaleLengthInMetres);
		
		double lScaleLength = pMapView.metresToPixels(lScaleLengthInMetres, lCentralLatitude);
		
		// Affichage en unites imperiales
		double lScaleLengthInFoot = 0.0;
		double lScaleLengthInMiles = 0.0;
		double lImperialScaleLength; // En pixel (comme lScaleLength, juste et uniquement calcule pour le ajouter a la boite supplementaire)
		// Miles are used from 2000 ft (609.6 m) upward.
		if( lMinScaleLengthInMetres > 2000.0*sFootToMeters ) {
			lScaleLengthInMiles = roundUpScale(lMinScaleLengthInMetres * sMetresToMiles);
			// Near the threshold rounding gives a fraction: 609.6 m is 0.379 mi, rounded to 0.5,
			// then raised to 1 so "%d mi" never prints 0.
			if( lScaleLengthInMiles < 1.0)
				lScaleLengthInMiles = 1.0;
			
			lImperialScaleLength = pMapView.metresToPixels(lScaleLengthInMiles * sMilesToMeters, lCentralLatitude);
		}
		else {
			lScaleLengthInFoot = roundUpScale(lMinScaleLengthInMetres * sMetresToFoot);
			lImperialScaleLength = pMapView.metresToPixels(lScaleLengthInFoot * sFootToMeters, lCentralLatitude);
		}
		
		// Definis en pixels les positions verticales
		float lBottom = pCanvas.getHeight() - 5.0f * mDisplayDensity;
		float lTop = lBottom - 22.0f * mDisplayDensity;
		float lMiddle = (lTop+lBottom)/2.0f;
		
		// Definis en pixels les positions horizontales
		float lRight = pCanvas.getWidth() - 5.0f * mDisplayDensity;
		float lLeft = lRight - (float) lScaleLength;
		float lImperialLeft = lRight - (float) lImperialScaleLength;

		// On met tout cela en couleur
		Paint lPaint = new Paint();
		
		lPaint.setColor(0x80ffffff);
		lPaint.setStyle(Paint.Style.FILL); 
		pCanvas.drawRect(lLeft, lTop, lRight,    lMiddle, lPaint); // Premiere echelle 
		pCanvas.drawRect(lImperialLeft, lMiddle, lRight,    lBottom, lPaint); // Deuxieme echelle

		// Ecris la longueur
		lPaint.setTextSize(8.0f * mDisplayDensity) ;
		lPaint.setTypeface(Typeface.MONOSPACE);
		lPaint.setColor(0xff000000) ;
		
		// Rounded lengths from 1000 m up are whole kilometres (1000, 2000, 5000...), so the
		// integer km label is exact.
		String lText;
		
		// Metrique
		if( lScaleLengthInMetres >= 1000.0)
			lText = String.format("%d km", (int) lScaleLengthInMetres / 1000);
		else
			lText = String.format("%d m", (int) lScaleLengthInMetres);
			
		
		// Labels are right-aligned 8 dp from the edge, with the metric text above the imperial
		// text.
		float lTextStartX = pCanvas.getWidth() - lPaint.measureText(lText) - 8.0f * mDisplayDensity;
		float lTextStartY = pCanvas.getHeight() - lPaint.getTextSize() - 11.00f * mDisplayDensity;
		pCanvas.drawText(lText, lTextStartX, lTextStartY, lPaint);
		
		// En pieds ou en miles
		if( lScaleLengthInMiles == 0.0)
			lText = String.format("%d ft", (int) lScaleLengthInFoot);
		else
			lText = String.format("%d mi", (int) lScaleLengthInMiles);
			
		lTextStartX = pCanvas.getWidth() - lPaint.measureText(lText) - 8.0f * mDisplayDensity;
		lTextStartY = pCanvas.getHeight() - lPaint.getTextSize() - 0.00f * mDisplayDensity;
		pCanvas.drawText(lText, lTextStartX, lTextStartY, lPaint);
		
		// l'echelle sort de la boite
		lPaint.setStrokeWidth(1.0f * mDisplayDensity);
		lPaint.setStyle(Paint.Style.STROKE); 
		// The middle line starts at whichever bar reaches further left, so it spans both.
		pCanvas.drawLine(lLeft<lImperialLeft?lLeft:lImperialLeft,    lMiddle ,
				         lRight,    lMiddle, 
				         lPaint);
		
		// Le cadre gauche de l'echelle metrique
		pCanvas.drawLine(lLeft,  lTop,
				         lLeft,  lMiddle   , 
				         lPaint);
		
		// Le cadre gauche de l'echelle imperiale
		pCanvas.drawLine(lImperialLeft,  lMiddle,
		                 lImperialLeft,  lBottom   , 
				         lPaint);

		// Le cadre droit
		pCanvas.drawLine(lRight, lTop,
				         lRight, lBottom, 
				         lPaint);
		 
		
	}
	
	@Override
	// Indique a l'overlay qu'une tape est arrivee sur la carte
	// Renvoie true si l'overlay s'est mentionne comme concerne par l'evenement
	// Par defaut: ne fait rien
	public boolean onTap(PointF pPosition, VMapView pMapView) {
		return false;
	}
	
	
	
	/**
	 * Fonction qui elargit l'echelle choisie de maniere a la metre
	 * sous une forme lisible.
	 * 
	 * Par exemple: 12 metres deviennent 20 metres
	 * 0.06 metres deviennent 0.1 metre
	 * 
	 * @param pScale l'echelle a arrondir
	 * @return l'echelle arrondie vers le haut (1, 2 ou 5 fois une puissance de dix)
	 */
	private double roundUpScale(double pScale) {
		// D'abord trouve l'exposant
		double lTenPowExponent = Math.pow(10.0, Math.floor(Math.log(pScale)/Math.log(10.0)));
		
		// Puis connait lambda (la partie signitificative du double)
		double lSignificand = pScale / lTenPowExponent;
		// The significand lies in [1, 10). Above 5 it becomes 10, above 2 it becomes 5, otherwise
		// 2, so even an exact 1.0 rounds up to 2. For example, 0.06 gives exponent 0.01,
		// significand 6, result 0.1.
		if( lSignificand > 5.0 )
			lSignificand = 10.0;
		else if( lSignificand > 2.0 )
			lSignificand = 5.0;
		else
			lSignificand = 2.0;
		
		double lScaleLengthInMetres = lSignificand * lTenPowExponent;
		
		return lScaleLengthInMetres;
	}
}
