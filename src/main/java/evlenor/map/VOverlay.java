/*
 * Contract for map layers: drawing onto the map canvas and answering taps.
 */
package evlenor.map;

import android.graphics.Canvas;
import android.graphics.PointF;

public interface VOverlay
{
	public void draw(Canvas pCanvas, VMapView pView);

	public boolean onTap(PointF pPosition, VMapView pMapView);
}
