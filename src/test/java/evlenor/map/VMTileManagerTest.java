package evlenor.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/**
 * Plain JUnit tests of VMTileManager's Web Mercator maths: converting between lat/lon and
 * fractional tile positions, splitting a position into a tile name and a pixel offset, and scaling
 * tiles at fractional zoom levels. POINTS packs two points as lat, lon pairs, and map() builds a
 * 256-pixel map with a maximum zoom of 18 and no tile URLs.
 */
public class VMTileManagerTest
{
    // The map's start point and the stand-in's stop 1001, packed as lat, lon pairs
    private static final double[] POINTS = {43.605762, 1.448708, 43.6061, 1.4482};

    @Test
    public void geoAndTilePositionsConvertBothWaysInWebMercator()
    {
        // At zoom 1 the world is 2 by 2 tiles, so lat 0, lon 0 is at the centre, 1, 1.
        assertArrayEquals(new double[]{1, 1}, VMTileManager.GeoToTilePosition(1, new double[]{0, 0}), 1e-12);
        // The result gives x (from lon) before y (from lat), even though each point is given lat
        // first: (181.448708 / 360) × 2^17 ≈ 66063.458.
        double[] lTiles = VMTileManager.GeoToTilePosition(17, POINTS, 4);
        assertEquals(66063.458486, lTiles[0], 1e-6);
        assertEquals(47859.245722, lTiles[1], 1e-6);
        for(int lIt = 0; lIt < 4; lIt += 2)
        {
            // Each point converted back must match its source within 1e-9 degrees.
            double[] lLatLon = VMTileManager.TileToGeoPosition(17, lTiles[lIt], lTiles[lIt + 1]);
            assertEquals(POINTS[lIt], lLatLon[0], 1e-9);
            assertEquals(POINTS[lIt + 1], lLatLon[1], 1e-9);
        }
        // A whole tile number gives the tile's north-west corner
        assertArrayEquals(new double[]{43.606250691746, 1.447448730469}, VMTileManager.TileToGeoPosition(17, 66063, 47859), 1e-9);
    }

    @Test
    public void aPointFallsInTheTileBelowItAndItsPixelOffsetInThatTile()
    {
        VMTileManager.MapInfo lMap = map();
        // The result holds the tile name as zoom_x_y, then the pixel offsets: 0.458486 × 256 ≈
        // 117.4 gives 117, and 0.245722 × 256 ≈ 62.9 gives 62.
        Object[] lTile = VMTileManager.GeoToTileNumber(POINTS, 17, lMap);
        assertEquals("17_66063_47859", lTile[0].toString());
        assertEquals(117, lTile[1]);
        assertEquals(62, lTile[2]);
        // West of the date line the column is negative and still the tile below the point
        lTile = VMTileManager.GeoToTileNumber(new double[]{0, -180.1}, 1, lMap);
        // x = (-0.1 / 360) × 2 ≈ -0.00056, whose floor is -1; the fraction 0.99944 × 256 ≈ 255.9
        // gives the offset 255.
        assertEquals("1_-1_1", lTile[0].toString());
        assertEquals(255, lTile[1]);
    }

    @Test
    public void aFractionalZoomScalesTilesToWholePixels()
    {
        VMTileManager.MapInfo lMap = map();
        // At zoom 3.5 a tile is 256 × √2 ≈ 362.04 pixels, rounded to a whole 362, and the second
        // argument multiplies the scale.
        assertEquals(1.0, lMap.getAdjustedScale(18, 1), 0);
        assertEquals(362 / 256.0, lMap.getAdjustedScale(3.5, 1), 0);
        assertEquals(1.5, lMap.getAdjustedScale(17, 1.5), 0);
        assertEquals(2 * 362 / 256.0, lMap.getAdjustedScale(3.5, 2), 0);
        assertEquals(18.0, lMap.getAdjustedZoomLevel(18), 1e-12);
        // The adjusted zoom matches the rounded tile: 2^3 × 362 = 2896 pixels, and log2(2896 /
        // 256) ≈ 3.4998.
        assertEquals(Math.log(2896 / 256.0) / Math.log(2), lMap.getAdjustedZoomLevel(3.5), 1e-12);
    }

    private static VMTileManager.MapInfo map()
    {
        VMTileManager.MapInfo lMap = new VMTileManager.MapInfo();
        lMap.name = "Transport Map";
        lMap.maxZoomLevel = 18;
        lMap.urlList = new Vector<String>();
        lMap.tileSize = new int[]{256, 256};
        return lMap;
    }
}
