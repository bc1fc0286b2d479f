package evlenor.depboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VDepBoardActivityTest
{
    @Test
    public void startShowsTheEightDrawerItemsAndStartsTheServices()
    {
        AppHost.createServices();
        VDepBoardActivity lActivity = Robolectric.buildActivity(VDepBoardActivity.class).setup().get();

        ListView lDrawer = (ListView)lActivity.findViewById(R.id.left_drawer);
        assertEquals(8, lDrawer.getAdapter().getCount());

        Set<String> lServices = new HashSet<String>();
        Intent lIntent;
        while((lIntent = shadowOf(lActivity).getNextStartedService()) != null)
        {
            lServices.add(lIntent.getComponent().getClassName());
        }
        for(Class<?> lService : AppHost.SERVICES)
        {
            assertTrue(lService.getName(), lServices.contains(lService.getName()));
        }
    }
}
