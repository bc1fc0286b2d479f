/*
 * Tests of VFileCacheManager, which keeps dated file names within a size limit, a life span in
 * days and an obsolete date given as "d/m/yyyy". add writes a file of a given byte count into the
 * temporary folder and registers it with a date some days back. saveFile stores the index, and
 * open builds a new manager on the same folder, which stands for an app restart. Expiry is checked
 * at opening, and least-recently-used files go when the total size passes the limit.
 */
package evlenor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VFileCacheManagerTest
{
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so the two tests share no
     * files.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void entriesExpireByLifeSpanAndObsoleteDate() throws Exception
    {
        // A limit of 1000 with 10-byte files keeps size eviction out of this test.
        VFileCacheManager lCache = open(1000, 30, "1/1/2020");
        add(lCache, "new", 10, 0);
        add(lCache, "old", 10, 10);
        // The ages of 0, 10 and 40 days are set against the 30-day life span.
        add(lCache, "ancient", 10, 40);
        lCache.saveFile();

        // At the next start, older than the life span is dropped with its file
        lCache = open(1000, 30, "1/1/2020");
        assertTrue(lCache.contains("new") && lCache.contains("old"));
        assertFalse(lCache.contains("ancient") || file("ancient").exists());

        // A shorter life span drops at once what it no longer covers
        assertEquals(Collections.singleton("old"), lCache.setLifeSpanInDays(7));
        assertFalse(lCache.contains("old") || file("old").exists());

        // Older than the obsolete date is dropped at the next start, whatever the life span
        add(lCache, "old", 10, 3);
        lCache.saveFile();
        Calendar lTwoDaysAgo = daysAgo(2);
        // The obsolete date is two days ago in d/m/yyyy form, with 1 added because Calendar.MONTH
        // starts at 0; "old" at 3 days is before it, and "new" at 0 days is after it.
        lCache = open(1000, 30, lTwoDaysAgo.get(Calendar.DATE) + "/" + (lTwoDaysAgo.get(Calendar.MONTH) + 1) + "/" + lTwoDaysAgo.get(Calendar.YEAR));
        assertTrue(lCache.contains("new"));
        assertFalse(lCache.contains("old") || file("old").exists());
    }

    @Test
    public void theLeastRecentlyUsedFilesGoWhenTheSizeIsOverAndEmptyingLasts() throws Exception
    {
        // With a limit of 25, "a" and "b" make 20, so adding "c" (30) must evict one file.
        VFileCacheManager lCache = open(25, 30, "1/1/2020");
        add(lCache, "a", 10, 0);
        add(lCache, "b", 10, 0);
        // Using "a" again makes "b" the least recently used, so "b" is the file that goes.
        lCache.makeFile("a");
        add(lCache, "c", 10, 0);
        assertTrue(lCache.contains("a") && lCache.contains("c"));
        assertFalse(lCache.contains("b") || file("b").exists());

        // A file written again counts once, with its new size
        add(lCache, "c", 12, 0);
        assertTrue(lCache.contains("a"));
        // A limit of 15 is below 22, so "a" goes, being the least recent, and 12 bytes stay.
        lCache.setMaxCacheSize(15);
        assertFalse(lCache.contains("a") || file("a").exists());
        assertTrue(lCache.contains("c"));

        // Emptied, then a new file: only that one is there at the next start
        lCache.emptyCache();
        assertFalse(file("c").exists());
        add(lCache, "d", 10, 0);
        lCache.saveFile();
        lCache = open(25, 30, "1/1/2020");
        assertTrue(lCache.contains("d"));
        assertFalse(lCache.contains("c") || lCache.contains("a"));
    }

    private VFileCacheManager open(int pMaxSize, int pLifeSpanInDays, String pObsoleteDate)
    {
        return new VFileCacheManager(mFolder.getRoot(), "Cache", pMaxSize, pLifeSpanInDays, pObsoleteDate);
    }

    private void add(VFileCacheManager pCache, String pName, int pSize, int pDaysAgo) throws Exception
    {
        try(FileOutputStream lOut = new FileOutputStream(file(pName)))
        {
            // Only the length matters; the bytes are all zero.
            lOut.write(new byte[pSize]);
        }
        pCache.addFileName(pName, daysAgo(pDaysAgo));
    }

    private File file(String pName)
    {
        return new File(mFolder.getRoot(), pName);
    }

    private static Calendar daysAgo(int pDays)
    {
        Calendar lCalendar = Calendar.getInstance();
        // A negative amount moves the date back across month and year ends.
        lCalendar.add(Calendar.DATE, -pDays);
        return lCalendar;
    }
}
