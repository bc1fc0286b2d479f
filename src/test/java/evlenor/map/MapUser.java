package evlenor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.time.Duration;

import org.robolectric.Robolectric;

import evlenor.depboard.AppHost;
import evlenor.depboard.R;
import evlenor.depboard.VDepBoardActivity;

/**
 * Test-side helper: a user's hand on the map. It sends a finger's touches to a view as
 * MotionEvents, moves the main looper's clock on (the gesture timeouts and the map's moves run on
 * it), walks from the app's start to the stop screen of a stop tapped on the map, and opens a
 * stop's row in a list of stops (search results, bookmarks). The map
 * draws its tiles with real pixels only under @GraphicsMode(NATIVE).
 */
public final class MapUser
{
    /** Starts the app and taps the drawer's first item, Map. */
    public static VDepBoardActivity openMap() throws InterruptedException
    {
        AppHost.createServices();
        VDepBoardActivity lActivity = Robolectric.buildActivity(VDepBoardActivity.class).setup().get();
        ListView lDrawer = (ListView)lActivity.findViewById(R.id.left_drawer);
        lDrawer.performItemClick(lDrawer.getChildAt(0), 0, 0);
        settle(lActivity.getWindow().getDecorView(), 3000);
        return lActivity;
    }

    /** From the app's start: the map, a tap on the stop at pLatLon, a tap on its balloon. */
    public static OsmElemActivity openStop(double[] pLatLon) throws InterruptedException
    {
        VDepBoardActivity lApp = openMap();
        VMapView lMap = (VMapView)lApp.findViewById(R.id.map_view);
        PointF lStop = lMap.degToPix(pLatLon);
        tap(lMap, lStop.x, lStop.y);
        tapBalloon(lMap);
        Intent lIntent = shadowOf(lApp).getNextStartedActivity();
        OsmElemActivity lActivity = Robolectric.buildActivity(OsmElemActivity.class, lIntent).setup().get();
        AppHost.settle(4000);
        return lActivity;
    }

    /**
     * Opens pRow, a row of stop pNodeId in a list shown by pActivity: it shows the stop's next
     * departures, and its map and more buttons open the stop on the map and on its own screen.
     */
    public static void assertRowOpens(Activity pActivity, View pRow, long pNodeId) throws InterruptedException
    {
        pRow.findViewById(R.id.fixLayout).performClick();
        AppHost.settle(3000);
        ViewGroup lDepartures = (ViewGroup)pRow.findViewById(R.id.liteSpecificViewContainer);
        assertEquals(1, lDepartures.getChildCount());
        assertTrue(((ListView)lDepartures.getChildAt(0).findViewById(R.id.listview)).getAdapter().getCount() > 0);
        pRow.findViewById(R.id.layoutMap).performClick();
        Intent lStarted = shadowOf(pActivity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), lStarted.getComponent().getClassName());
        assertEquals(pNodeId, lStarted.getLongExtra(MapActivity.sNodeId, 0));
        pRow.findViewById(R.id.layoutMore).performClick();
        lStarted = shadowOf(pActivity).getNextStartedActivity();
        assertEquals(OsmElemActivity.class.getName(), lStarted.getComponent().getClassName());
        assertEquals(pNodeId, lStarted.getLongExtra(OsmElemActivity.sNodeId, 0));
    }

    public static void tapBalloon(VMapView pMap)
    {
        View lBalloon = pMap.findViewById(R.id.balloon);
        tap(pMap, lBalloon.getLeft() + lBalloon.getWidth() / 2f, lBalloon.getTop() + lBalloon.getHeight() / 2f);
    }

    public static void tap(View pView, float pX, float pY)
    {
        long lDown = SystemClock.uptimeMillis();
        touch(pView, lDown, 0, MotionEvent.ACTION_DOWN, pX, pY);
        touch(pView, lDown, 50, MotionEvent.ACTION_UP, pX, pY);
        pass(500);
    }

    public static void doubleTap(View pView, float pX, float pY)
    {
        long lDown = SystemClock.uptimeMillis();
        touch(pView, lDown, 0, MotionEvent.ACTION_DOWN, pX, pY);
        touch(pView, lDown, 30, MotionEvent.ACTION_UP, pX, pY);
        touch(pView, lDown + 100, 0, MotionEvent.ACTION_DOWN, pX, pY);
        touch(pView, lDown + 100, 30, MotionEvent.ACTION_UP, pX, pY);
        pass(1000);
    }

    /** One finger from (pX, pY) by (pDx, pDy), in four steps. */
    public static void drag(View pView, float pX, float pY, float pDx, float pDy)
    {
        long lDown = SystemClock.uptimeMillis();
        touch(pView, lDown, 0, MotionEvent.ACTION_DOWN, pX, pY);
        for(int lStep = 1; lStep <= 4; lStep++)
        {
            touch(pView, lDown, 20 * lStep, MotionEvent.ACTION_MOVE, pX + pDx * lStep / 4, pY + pDy * lStep / 4);
        }
        touch(pView, lDown, 100, MotionEvent.ACTION_UP, pX + pDx, pY + pDy);
        pass(500);
    }

    /** Two fingers one above the other around (pX, pY), their gap going from pFrom to pTo. */
    public static void pinch(View pView, float pX, float pY, float pFrom, float pTo)
    {
        MotionEvent.PointerProperties[] lProps = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] lCoords = new MotionEvent.PointerCoords[2];
        for(int lIt = 0; lIt < 2; lIt++)
        {
            lProps[lIt] = new MotionEvent.PointerProperties();
            lProps[lIt].id = lIt;
            lProps[lIt].toolType = MotionEvent.TOOL_TYPE_FINGER;
            lCoords[lIt] = new MotionEvent.PointerCoords();
            lCoords[lIt].x = pX;
            lCoords[lIt].pressure = 1;
            lCoords[lIt].size = 1;
        }
        long lDown = SystemClock.uptimeMillis();
        int lSecondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int lSecondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        for(int lStep = 0; lStep <= 5; lStep++)
        {
            float lGap = pFrom + (pTo - pFrom) * lStep / 5;
            lCoords[0].y = pY - lGap / 2;
            lCoords[1].y = pY + lGap / 2;
            if(lStep == 0)
            {
                send(pView, MotionEvent.obtain(lDown, lDown, MotionEvent.ACTION_DOWN, 1, lProps, lCoords, 0, 0, 1, 1, 0, 0, 0, 0));
                send(pView, MotionEvent.obtain(lDown, lDown + 10, lSecondDown, 2, lProps, lCoords, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            else
            {
                send(pView, MotionEvent.obtain(lDown, lDown + 10 + 20 * lStep, MotionEvent.ACTION_MOVE, 2, lProps, lCoords, 0, 0, 1, 1, 0, 0, 0, 0));
            }
        }
        send(pView, MotionEvent.obtain(lDown, lDown + 200, lSecondUp, 2, lProps, lCoords, 0, 0, 1, 1, 0, 0, 0, 0));
        send(pView, MotionEvent.obtain(lDown, lDown + 210, MotionEvent.ACTION_UP, 1, lProps, lCoords, 0, 0, 1, 1, 0, 0, 0, 0));
        pass(500);
    }

    /**
     * Lets about pMillis go by while pScreen shows: the main looper's clock moves on, a frame of
     * pScreen is drawn every 50 ms as a phone draws its screen (the map's frames request its tiles
     * and data), and the background loads run.
     */
    public static void settle(View pScreen, long pMillis) throws InterruptedException
    {
        for(long lWaited = 0; lWaited < pMillis; lWaited += 50)
        {
            pass(50);
            draw(pScreen);
            Thread.sleep(50);
        }
    }

    public static Bitmap draw(View pView)
    {
        Bitmap lBitmap = Bitmap.createBitmap(Math.max(1, pView.getWidth()), Math.max(1, pView.getHeight()), Bitmap.Config.ARGB_8888);
        pView.draw(new Canvas(lBitmap));
        return lBitmap;
    }

    /** Moves the main looper's clock on by pMillis, running what falls due. */
    public static void pass(long pMillis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pMillis));
    }

    private static void touch(View pView, long pDown, long pAfter, int pAction, float pX, float pY)
    {
        send(pView, MotionEvent.obtain(pDown, pDown + pAfter, pAction, pX, pY, 0));
    }

    private static void send(View pView, MotionEvent pEvent)
    {
        pView.dispatchTouchEvent(pEvent);
        pEvent.recycle();
    }
}
