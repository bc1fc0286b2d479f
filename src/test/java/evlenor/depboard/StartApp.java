package evlenor.depboard;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host: builds the manifest's launcher activity, lets its loads settle and
 * writes its window to target/start.png, then closes the
 * first-run drawer and writes the map to target/start-map.png. Run by README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        AppHost.createServices();
        Intent lLauncher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo lInfo = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(lLauncher, 0);
        Class<? extends Activity> lClass = Class.forName(lInfo.activityInfo.name).asSubclass(Activity.class);
        Activity lActivity = Robolectric.buildActivity(lClass, lLauncher).setup().get();

        AppHost.settle(10000);

        writeWindow(lActivity, new File("target/start.png"));

        // The first start opens the drawer over the map: close it as a user would, and show the map
        DrawerLayout lDrawer = (DrawerLayout)lActivity.findViewById(R.id.drawer_layout);
        lDrawer.closeDrawers();
        AppHost.settle(10000);
        writeWindow(lActivity, new File("target/start-map.png"));
    }

    private static void writeWindow(Activity pActivity, File pFile) throws Exception
    {
        View lDecor = pActivity.getWindow().getDecorView();
        lDecor.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        lDecor.layout(0, 0, 360, 640);
        Bitmap lBitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        // Views move their animations on (computeScroll) as they draw: the second draw shows the
        // state the first one reached
        lDecor.draw(new Canvas(lBitmap));
        lDecor.draw(new Canvas(lBitmap));
        try(FileOutputStream lOut = new FileOutputStream(pFile))
        {
            lBitmap.compress(Bitmap.CompressFormat.PNG, 100, lOut);
        }
        System.out.println("Window written to " + pFile.getAbsolutePath());
    }
}
