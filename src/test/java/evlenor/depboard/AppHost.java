package evlenor.depboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import evlenor.bookmark.VBookmarkService;
import evlenor.map.SpecificViewService;
import evlenor.map.VDataService;
import evlenor.map.VLoadingManager;
import evlenor.sncf.SncfService;

/**
 * The part of a phone's runtime that Robolectric leaves out: it creates the app's services and
 * hands their binders to bindService(), as the system does for the manifest's services, and
 * starts each test without the loads that an earlier one left running, as a new process would.
 */
public final class AppHost
{
    public static final Class<?>[] SERVICES = {VDepBoardService.class, SncfService.class,
            VBookmarkService.class, VDataService.class, SpecificViewService.class};

    @SuppressWarnings("unchecked")
    public static void createServices()
    {
        dropLeftLoads();
        Application lApp = RuntimeEnvironment.getApplication();
        for(Class<?> lClass : SERVICES)
        {
            Service lService = Robolectric.buildService((Class<Service>)lClass).create().get();
            Intent lIntent = new Intent(lApp, lClass);
            shadowOf(lApp).setComponentNameAndServiceForBindServiceForIntent(lIntent,
                    new ComponentName(lApp, lClass), lService.onBind(lIntent));
        }
    }

    /**
     * Robolectric runs the tests of a sandbox in one class loader and drops the loads still
     * running at a test's end with its looper. Their count and requests would stay in
     * VLoadingManager's static state, and past its task limit every later load would wait.
     */
    private static void dropLeftLoads()
    {
        try
        {
            for(String lName : new String[]{"sLoadingTaskInWaiting", "sStringToListeners"})
            {
                Field lField = VLoadingManager.class.getDeclaredField(lName);
                lField.setAccessible(true);
                ((Map<?, ?>)lField.get(null)).clear();
            }
            Field lTaskNumber = VLoadingManager.class.getDeclaredField("sTaskNumber");
            lTaskNumber.setAccessible(true);
            lTaskNumber.setInt(null, 0);
        }
        catch(ReflectiveOperationException pException)
        {
            throw new IllegalStateException(pException);
        }
    }

    /**
     * Runs the main looper, its clock moving with real time, for about pMillis while the app's
     * background loads and animations complete.
     */
    public static void settle(long pMillis) throws InterruptedException
    {
        for(long lWaited = 0; lWaited < pMillis; lWaited += 50)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the drawer's item at pPosition, as the user opens a page of the app. */
    public static void clickDrawerItem(VDepBoardActivity pApp, int pPosition) throws InterruptedException
    {
        ListView lDrawer = (ListView)pApp.findViewById(R.id.left_drawer);
        lDrawer.performItemClick(lDrawer.getAdapter().getView(pPosition, null, lDrawer), pPosition, pPosition);
        settle(500);
    }

    /** The first view of pClass in pView's tree, depth first, or null. */
    public static <T> T find(View pView, Class<T> pClass)
    {
        if(pClass.isInstance(pView))
        {
            return pClass.cast(pView);
        }
        for(int lIndex = 0; pView instanceof ViewGroup && lIndex < ((ViewGroup)pView).getChildCount(); lIndex++)
        {
            T lFound = find(((ViewGroup)pView).getChildAt(lIndex), pClass);
            if(lFound != null)
            {
                return lFound;
            }
        }
        return null;
    }
}
