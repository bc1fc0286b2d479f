/*
 * Tracks files cached in one directory, with their sizes and update dates, in an access-ordered
 * map, and deletes files when the total size exceeds a maximum or when a file's date falls before
 * a life-span limit or a fixed obsolete date. The constructor calls loadFile, which rebuilds the
 * map by replaying a space-separated journal (the .csv file) or, if only the older JSON index
 * exists, by parsing it with Jackson. It then purges expired entries, evicts over the size limit
 * and rewrites the journal in full. Later changes are recorded as pending additions, deletions and
 * a clear flag, which saveFile appends to the journal as a, d and c lines.
 */
package evlenor.map;

import android.annotation.SuppressLint;
import android.util.Log;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VFileCacheManager {
    /**
     * A single space separates journal fields, so a file name containing a space splits into extra
     * fields and its line is rejected by loadCsv; that is why names read from the JSON index have
     * their spaces stripped.
     */
    private static final String sCsvSep = " ";

    /**
     * Parsed in loadFile as day/month/year with a 1-based month; entries dated before it are
     * deleted at load time.
     */
    private String mObsoleteDate = "";
    /**
     * Compared against the sum of File.length values, so it is a byte count.
     */
    private int mMaxCacheSize;
    private int mLifeSpanInDays;

    /**
     * Running sum of the size of every entry in the map, kept in step only by addCacheFileInfo and
     * removeCacheFileInfo.
     */
    private long mCurrentCacheSize = 0;
    private File mFileDir;
    /**
     * The third argument true makes iteration follow access order: get moves an entry to the end,
     * so the first entry is the least recently used and is the one checkCacheSize evicts first.
     * containsKey does not reorder, hence the manual remove and put in makeFile.
     */
    private Map<String, FileInfo> mFileNameToFileInfo = new LinkedHashMap<String, FileInfo>(12, 1f, true);
    private File mFile;
    /**
     * Set by every removal and by additions made outside loading; cleared only when an append to
     * the journal succeeds.
     */
    private boolean mNeedToBeSaved = false;

    /**
     * Pending d lines for the next append. It stays disjoint from the added map: a deleting
     * removal drops the name from the added map, and addFileName drops it from here.
     */
    private Map<String, FileInfo> mFileNameToDeletedFileInfo = new HashMap<String, FileInfo>();
    private Map<String,FileInfo> mFileNameToAddedFileInfo = new HashMap<String,FileInfo>();

    /**
     * Set by emptyCache so the next append writes a c line first, making the replay in loadCsv
     * discard every earlier entry.
     */
    private boolean mCleared = false;

    /**
     * Older JSON index, read only when no .csv journal exists and deleted after that read.
     */
    private File mDeprecatedFile;

    /**
     * makeFile already works here because the map is still empty, so it only builds paths.
     * pObsoleteDate must hold three slash-separated integers, otherwise the parsing in loadFile
     * throws out of the constructor.
     */
    public VFileCacheManager(File pFileDir, String pFileName, int pMaxCacheSize, int pLifeSpanInDays, String pObsoleteDate) {
        mMaxCacheSize = pMaxCacheSize;
        mLifeSpanInDays = pLifeSpanInDays;
        mObsoleteDate = pObsoleteDate;
        mFileDir = pFileDir;

        mDeprecatedFile = makeFile(pFileName+".json");
        mFile = makeFile(pFileName+".csv");
        loadFile();
    }

    @Override
    public void finalize() {
        if (mFileNameToFileInfo != null) {
            mFileNameToFileInfo.clear();
            mFileNameToFileInfo = null;
        }
    }

    public String getFileName() {
        return mFile.getName();
    }

    /**
     * The new limit takes effect at once: lowering it evicts least recently used entries and
     * deletes their files before returning.
     */
    public void setMaxCacheSize(int pMaxCacheSize) {
        if (mMaxCacheSize != pMaxCacheSize) {
            Log.i("vvv", String.format("VFileCacheManager: MaxCacheSize %s -> %s", mMaxCacheSize, pMaxCacheSize));
        }
        mMaxCacheSize = pMaxCacheSize;
        long lStartTime = System.currentTimeMillis();
        checkCacheSize();
        long lEndTime = System.currentTimeMillis();
        Log.i("vvv", "VFileCacheManager, \""+getFileName()+"\": check cache size in "+(lEndTime-lStartTime)+"ms");
    }

    /**
     * Returns the names whose files were deleted because their date is now older than the new life
     * span, so the caller can drop anything it holds for them.
     */
    public Set<String> setLifeSpanInDays(int pLifeSpanInDays) {
        if (mLifeSpanInDays != pLifeSpanInDays) {
            Log.i("vvv", String.format("VFileCacheManager: LifeSpanInDays %s -> %s", mLifeSpanInDays, pLifeSpanInDays));
        }
        mLifeSpanInDays = pLifeSpanInDays;
        long lStartTime = System.currentTimeMillis();
        Set<String> lRemovedFileNames = checkFileDates();
        long lEndTime = System.currentTimeMillis();
        Log.i("vvv", "VFileCacheManager, \""+getFileName()+"\": check file dates in "+(lEndTime-lStartTime)+"ms");
        return lRemovedFileNames;
    }

    public void emptyCache() {
        if (mFileNameToFileInfo != null) {
            long lStartTime = System.currentTimeMillis();
            // The first entry is taken anew on each pass because every removal changes the map,
            // which would break a running iterator.
            while (!mFileNameToFileInfo.isEmpty()){
                FileInfo lFileInfo = mFileNameToFileInfo.values().iterator().next();
                removeCacheFileInfo(lFileInfo.fileName, true);
            }
            // The pending maps are cleared because the c line written on the next save already
            // discards everything before it.
            mFileNameToDeletedFileInfo.clear();
            mFileNameToAddedFileInfo.clear();
            mCleared = true;
            long lEndTime = System.currentTimeMillis();
            Log.v("vvv", "VFileCacheManager, \"" + getFileName() + "\": was emptied in "+(lEndTime-lStartTime)+"ms");
        }
    }

    /**
     * Only files that exist on disk are registered, and the size is read from disk at call time. A
     * name already known is replaced: the old entry is removed without deleting the file and
     * without recording a d line, and the new a line overrides the old one when the journal is
     * replayed.
     */
    public void addFileName(String pFileName, Calendar pUpdateDate) {
        File lFile = makeFile(pFileName);
        if (lFile.exists()) {
            if (contains(pFileName)) {
                removeCacheFileInfo(pFileName, false);
            }

            FileInfo lFileInfo = new FileInfo();
            lFileInfo.fileName = pFileName;
            lFileInfo.size = lFile.length();
            lFileInfo.calendar = pUpdateDate;
            addCacheFileInfo(lFileInfo, false);

            mFileNameToDeletedFileInfo.remove(lFileInfo.fileName); // necessary if the file is removed and created just after
            mFileNameToAddedFileInfo.put(lFileInfo.fileName, lFileInfo);

            // The new entry sits at the most recent end, so it is evicted last. Example: with a
            // limit of 1000, entries of 300 and 400, and a new 500-byte file, the total of 1200
            // drops to 900 after the 300 entry goes. A new file larger than the whole limit is
            // deleted as well.
            checkCacheSize();
        }
    }

    /**
     * Returns null for an empty name or after finalize. For a known name it also moves the entry
     * to the most recently used end, so building a path counts as an access that protects the file
     * from eviction.
     */
    public File makeFile(String pFileName) {
        File file = null;
        if (pFileName.length() != 0 && mFileNameToFileInfo != null) {
            if (contains(pFileName)) {
                FileInfo lFileInfo = mFileNameToFileInfo.remove(pFileName);
                mFileNameToFileInfo.put(pFileName, lFileInfo); // put to last position
            }
            file = new File(mFileDir, pFileName);
        }
        return file;
    }

    public boolean contains(String pFileName) {
        return mFileNameToFileInfo == null ? false : mFileNameToFileInfo.containsKey(pFileName);
    }

    /**
     * get on the access-ordered map also marks the entry as recently used; the returned Calendar
     * is the stored object, so changing it changes the cached date.
     */
    public Calendar getUpdateDate(String pFileName) {
        return mFileNameToFileInfo != null && mFileNameToFileInfo.containsKey(pFileName) ? mFileNameToFileInfo.get(pFileName).calendar : null;
    }

    /**
     * Returns true whenever changes were pending, even if the write failed; on failure
     * mNeedToBeSaved stays set, so a later call tries the append again.
     */
    public boolean saveFile() {
        boolean result = false;
        if (mNeedToBeSaved) {
            if (saveCsv(false)) {
                mNeedToBeSaved = false;
            }
            result = true;
        }
        return result;
    }

    /**
     * Unknown names are ignored. With pDeleteFile the file is removed from disk (the result of
     * File.delete is not checked) and the removal is queued as a d line; without it the file stays
     * and no d line is queued.
     */
    public void removeCacheFileInfo(String pFileName, boolean pDeleteFile) {
        if (mFileNameToFileInfo != null) {
            FileInfo lFileInfo = mFileNameToFileInfo.remove(pFileName);
            if (lFileInfo != null) {
                mCurrentCacheSize -= lFileInfo.size;
                if (pDeleteFile) {
                    File lFile = new File(mFileDir, lFileInfo.fileName);
                    lFile.delete();
                    mFileNameToDeletedFileInfo.put(lFileInfo.fileName, lFileInfo);
                    mFileNameToAddedFileInfo.remove(lFileInfo.fileName);
                }
                mNeedToBeSaved = true;
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private void loadFile() {
        long lStartTime = System.currentTimeMillis();
        // The limit keeps the current time of day. Example: a life span of 30 keeps entries
        // updated within the last 30 days, to the millisecond.
        Calendar lLimitDate = Calendar.getInstance();
        lLimitDate.add(Calendar.DATE, -mLifeSpanInDays);
        Calendar lObsoleteDate = Calendar.getInstance();
        // The configured date uses a 1-based month, hence the minus one below; its time of day
        // stays at the current time.
        String[] lObsoDateStringList = mObsoleteDate.split("/");
        lObsoleteDate.set(Calendar.DATE, Integer.parseInt(lObsoDateStringList[0]));
        lObsoleteDate.set(Calendar.MONTH, Integer.parseInt(lObsoDateStringList[1]) - 1);
        lObsoleteDate.set(Calendar.YEAR, Integer.parseInt(lObsoDateStringList[2]));

        Collection<FileInfo> lFileInfoList = null;
        boolean lFromDeprecatedFile = false;
        // The journal takes precedence; the JSON index is read only when no journal exists yet.
        if (mFile.exists()) {
            lFileInfoList = loadCsv();
        } else if (mDeprecatedFile.exists()) {
            lFromDeprecatedFile = true;
            try {
                InputStream lStream = new FileInputStream(mDeprecatedFile);
                lFileInfoList = LoadWithJackson(lStream);
                lStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The JSON index is deleted even when parsing failed, so the migration is attempted
            // once only.
            mDeprecatedFile.delete();
        }

        if (lFileInfoList != null) {
            for (FileInfo lFileInfo : lFileInfoList) {
                // Expired entries are not added, so their sizes never enter mCurrentCacheSize;
                // only their files are deleted.
                if (lFileInfo.calendar.before(lLimitDate) || lFileInfo.calendar.before(lObsoleteDate)) {
                    File lFile = makeFile(lFileInfo.fileName);
                    lFile.delete();
                } else {
                    // Remove space in existing file names introduced in Deprecated file:
                    if (lFromDeprecatedFile && lFileInfo.fileName.contains(sCsvSep)) {
                        File lFile = makeFile(lFileInfo.fileName);
                        String lNewFileName = lFileInfo.fileName.replace(sCsvSep, "");
                        File lRenamedFile = makeFile(lNewFileName);
                        lFile.renameTo(lRenamedFile);
                        lFileInfo.fileName = lNewFileName;
                    }

                    // Passing true keeps loading alone from marking the cache as needing a save.
                    addCacheFileInfo(lFileInfo, true);
                }
            }
            // Evicts in the order of the loaded collection, since nothing has been accessed yet.
            checkCacheSize();
        }

        // Always rewrites the whole journal, which compacts the replayed history to one a line per
        // surviving entry and creates the .csv file when only JSON existed.
        saveCsv(true);

        long lEndTime = System.currentTimeMillis();
        String lMsg = String.format("VFileCacheManager, \"%s\": %d file(s) and %.3f Kio (read in %d ms)", mDeprecatedFile.getName(), mFileNameToFileInfo.size(), mCurrentCacheSize / 1024f, (lEndTime-lStartTime));
        Log.i("vvv", lMsg);
    }

    private void checkCacheSize() {
        if (mFileNameToFileInfo != null) {
            // Example: a limit of 1000 with entries of 300, 500 and 400 in map order removes only
            // the 300 entry, ending at 900.
            while (mCurrentCacheSize > mMaxCacheSize) {
                if (mFileNameToFileInfo.size() > 0) {
                    FileInfo lFileInfo = mFileNameToFileInfo.values().iterator().next(); // the oldest FileInfo because of LinkedHashMap
                    removeCacheFileInfo(lFileInfo.fileName, true);
                }
            }
        }
    }

    private Set<String> checkFileDates() {
        Set<String> lRemovedFileNames = new HashSet<String>();
        if (mFileNameToFileInfo != null) {
            Calendar lLimitDate = Calendar.getInstance();
            lLimitDate.add(Calendar.DATE, -mLifeSpanInDays);

            // Iterates over a copy because removeCacheFileInfo removes from the map, which would
            // break an iterator over the map itself.
            Collection<FileInfo> lFileInfoList = new HashSet<FileInfo>(mFileNameToFileInfo.values());
            Iterator<FileInfo> lFileInfoIt = lFileInfoList.iterator();
            while (lFileInfoIt.hasNext()) {
                FileInfo lFileInfo = lFileInfoIt.next();
                if (lFileInfo.calendar.before(lLimitDate)) {
                    removeCacheFileInfo(lFileInfo.fileName, true);
                    lRemovedFileNames.add(lFileInfo.fileName);
                }
            }
        }
        return lRemovedFileNames;
    }

    /**
     * put on an existing name replaces the entry, but the size is still added, so the total would
     * count both; addFileName therefore removes the old entry first. During loading, pToInitialize
     * leaves mNeedToBeSaved untouched.
     */
    private void addCacheFileInfo(FileInfo pFileInfo, boolean pToInitialize) {
        if (mFileNameToFileInfo != null) {
            mCurrentCacheSize += pFileInfo.size;
            mFileNameToFileInfo.put(pFileInfo.fileName, pFileInfo);
            if (!pToInitialize) {
                mNeedToBeSaved = true;
            }
        }
    }

    /**
     * One cache entry: the name relative to the cache directory, the size in bytes at
     * registration, and the update date used for expiry.
     */
    private static class FileInfo {
        String fileName;
        long size;
        Calendar calendar;
    }

    private boolean saveWithOrgJson() {
        boolean result = true;
        if (mFileNameToFileInfo == null) result = false;
        else {
            try {
                JSONObject lRootObject = new JSONObject();
                lRootObject.put("version", 2);

                JSONArray lFileList = new JSONArray();
                Iterator<FileInfo> lIt = mFileNameToFileInfo.values().iterator();
                while (lIt.hasNext()) {
                    FileInfo lFileInfo = lIt.next();
                    JSONObject lFileObject = new JSONObject();
                    lFileObject.put("fileName", lFileInfo.fileName);
                    lFileObject.put("size", lFileInfo.size);
                    String lDateString = "";
                    lDateString += lFileInfo.calendar.get(Calendar.DATE);
                    lDateString += "_" + lFileInfo.calendar.get(Calendar.MONTH);
                    lDateString += "_" + lFileInfo.calendar.get(Calendar.YEAR);
                    lDateString += "_" + lFileInfo.calendar.get(Calendar.HOUR_OF_DAY);
                    lDateString += "_" + lFileInfo.calendar.get(Calendar.MINUTE);
                    lDateString += "_" + lFileInfo.calendar.get(Calendar.SECOND);
                    lDateString += "_" + lFileInfo.calendar.get(Calendar.MILLISECOND);
                    lFileObject.put("datetime", lDateString);
                    lFileList.put(lFileObject);
                }
                lRootObject.put("fileList", lFileList);

                try {
                    String lString = lRootObject.toString(2);
                    FileWriter lFileWriter = new FileWriter(mDeprecatedFile);
                    lFileWriter.write(lString);
                    lFileWriter.flush();
                    lFileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private boolean saveWithJackson() {
        boolean result = true;
        if (mFileNameToFileInfo == null) result = false;
        else {
            try {
                JsonFactory lFactory = new JsonFactory();
                JsonGenerator lGenerator = lFactory.createGenerator(mDeprecatedFile, JsonEncoding.UTF8);
                lGenerator.writeStartObject();
                lGenerator.writeNumberField("version", 2);
                lGenerator.writeArrayFieldStart("fileList");
                for (FileInfo lFileInfo : mFileNameToFileInfo.values()) {
                    lGenerator.writeStartObject();
                    lGenerator.writeStringField("fileName", lFileInfo.fileName);
                    lGenerator.writeNumberField("size", lFileInfo.size);
                    String lDateString = "";
                    lDateString += lFileInfo.calendar.get(Calendar.DATE);
                    lDateString += "_" + lFileInfo.calendar.get(Calendar.MONTH);
                    lDateString += "_" + lFileInfo.calendar.get(Calendar.YEAR);
                    lDateString += "_" + lFileInfo.calendar.get(Calendar.HOUR_OF_DAY);
                    lDateString += "_" + lFileInfo.calendar.get(Calendar.MINUTE);
                    lDateString += "_" + lFileInfo.calendar.get(Calendar.SECOND);
                    lDateString += "_" + lFileInfo.calendar.get(Calendar.MILLISECOND);
                    lGenerator.writeStringField("datetime", lDateString);
                    lGenerator.writeEndObject();
                }
                lGenerator.writeEndArray();
                lGenerator.writeEndObject();
                lGenerator.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Replays the journal line by line: c clears, d removes a name, and a adds or replaces one.
     * The result is therefore the state after the last line, and a later a line wins over an
     * earlier one for the same name.
     */
    private Collection<FileInfo> loadCsv()  {
        Map<String, FileInfo> lFileNameToInfo = new HashMap<String,FileInfo>();

        try {
            BufferedReader lReader = new BufferedReader(new FileReader(mFile));
            String lLine;
            int lVersion = -1;
            while ((lLine = lReader.readLine()) != null) {
                // Integer.valueOf throws an unchecked NumberFormatException on a non-numeric first
                // line, and it is not caught here; the version value is not used afterwards.
                if (lVersion == -1) {
                    // First line holds the file format version
                    lVersion = Integer.valueOf(lLine);
                } else if (lLine.length() > 0) {
                    // Blank lines are skipped. A line with the wrong number of fields for its
                    // action is logged and ignored rather than ending the load.
                    String[] lValues = lLine.split(sCsvSep);
                    String lAction = lValues[0];
                    boolean lOk = true;
                    if (lAction.equals("c")) {
                        if (lValues.length != 1) lOk = false;
                        else {
                            lFileNameToInfo.clear();
                        }
                    } else if (lAction.equals("d")) {
                        if (lValues.length != 2) lOk = false;
                        else {
                            String lFileName = lValues[1];
                            lFileNameToInfo.remove(lFileName);
                        }
                    } else if (lAction.equals("a")) {
                        if (lValues.length !=4) lOk = false;
                        else {
                            FileInfo lFileInfo = new FileInfo();
                            lFileInfo.fileName = lValues[1];
                            lFileInfo.size = Long.valueOf(lValues[2]);
                            // The date field holds day, month, year, hour, minute, second and
                            // millisecond joined by underscores, with the month zero-based as
                            // written by writeAddFileInfo, so it is set back unchanged.
                            String[] lDateStringList = lValues[3].split("_");
                            if (lDateStringList.length != 7) lOk = false;
                            else {
                                lFileInfo.calendar = Calendar.getInstance();
                                lFileInfo.calendar.set(Calendar.DATE, Integer.parseInt(lDateStringList[0]));
                                lFileInfo.calendar.set(Calendar.MONTH, Integer.parseInt(lDateStringList[1]));
                                lFileInfo.calendar.set(Calendar.YEAR, Integer.parseInt(lDateStringList[2]));
                                lFileInfo.calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(lDateStringList[3]));
                                lFileInfo.calendar.set(Calendar.MINUTE, Integer.parseInt(lDateStringList[4]));
                                lFileInfo.calendar.set(Calendar.SECOND, Integer.parseInt(lDateStringList[5]));
                                lFileInfo.calendar.set(Calendar.MILLISECOND, Integer.parseInt(lDateStringList[6]));
                            }
                            if (lOk) lFileNameToInfo.put(lFileInfo.fileName, lFileInfo);
                        }
                    } else {
                        lOk = false;
                    }
                    if (!lOk) {
                        Log.e("vvv", "VFileCacheManager.loadCsv(), Bad line format: " + lLine);
                    }
                }
            }
            lReader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The entries come back in HashMap iteration order, not journal order, so loading gives no
        // recency order.
        return lFileNameToInfo.values();
    }

    /**
     * With pOverwrite the file is rewritten in full; otherwise only the changes pending since the
     * last save are appended and their records cleared. Returns false if the map is gone or
     * writing throws.
     */
    private boolean saveCsv(boolean pOverwrite) {
        boolean result = false;
        if (mFileNameToFileInfo != null) {
            try {
                if (pOverwrite) {
                    FileOutputStream lStream = new FileOutputStream(mFile);
                    Writer lWriter = new BufferedWriter(new OutputStreamWriter(lStream, "UTF-8"));
                    // Version 3 header, read back by loadCsv as the first line.
                    lWriter.write(String.valueOf(3));
                    lWriter.write("\n");
                    // Entries are written in map order, least recently used first.
                    for (FileInfo lFileInfo : mFileNameToFileInfo.values()) {
                        writeAddFileInfo(lWriter, lFileInfo);
                    }
                    lWriter.close();
                } else {
                    FileWriter lWriter = new FileWriter(mFile, true);
                    if (mCleared) {
                        // Written before the d and a lines so that a replay clears the earlier
                        // state first and then applies only what followed the clear.
                        lWriter.write("c\n");
                    }
                    mCleared = false;

                    Iterator<FileInfo> lIterator = mFileNameToDeletedFileInfo.values().iterator();
                    while (lIterator.hasNext()) {
                        FileInfo lFileInfo = lIterator.next();
                        // Only the name is needed because a replay removes by name alone.
                        lWriter.write("d");
                        lWriter.write(sCsvSep);
                        lWriter.write(lFileInfo.fileName);
                        lWriter.write("\n");
                    }
                    mFileNameToDeletedFileInfo.clear();

                    lIterator = mFileNameToAddedFileInfo.values().iterator();
                    while (lIterator.hasNext()) {
                        FileInfo lFileInfo = lIterator.next();
                        writeAddFileInfo(lWriter, lFileInfo);
                    }
                    mFileNameToAddedFileInfo.clear();
                    lWriter.close();
                }
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Writes one line of the form a, name, size and date, separated by spaces. Example: name
     * tile.png with 2048 bytes gives "a tile.png 2048 " followed by the seven underscore-joined
     * date fields. The field order must match the four-field parse in loadCsv.
     */
    private static void writeAddFileInfo(Writer pWriter, FileInfo pFileInfo) throws IOException {
        pWriter.write("a");
        pWriter.write(sCsvSep);
        pWriter.write(pFileInfo.fileName);
        pWriter.write(sCsvSep);
        pWriter.write(String.valueOf(pFileInfo.size));
        pWriter.write(sCsvSep);
        pWriter.write(String.valueOf(pFileInfo.calendar.get(Calendar.DATE)));
        pWriter.write("_");
        pWriter.write(String.valueOf(pFileInfo.calendar.get(Calendar.MONTH)));
        pWriter.write("_");
        pWriter.write(String.valueOf(pFileInfo.calendar.get(Calendar.YEAR)));
        pWriter.write("_");
        pWriter.write(String.valueOf(pFileInfo.calendar.get(Calendar.HOUR_OF_DAY)));
        pWriter.write("_");
        pWriter.write(String.valueOf(pFileInfo.calendar.get(Calendar.MINUTE)));
        pWriter.write("_");
        pWriter.write(String.valueOf(pFileInfo.calendar.get(Calendar.SECOND)));
        pWriter.write("_");
        pWriter.write(String.valueOf(pFileInfo.calendar.get(Calendar.MILLISECOND)));
        pWriter.write("\n");
    }

    private static List<FileInfo> LoadWithOrgJson(InputStream pStream) {
        List<FileInfo> lFileInfoList = new ArrayList<FileInfo>();

        try {
            String lString = VHelper.InputStreamToString(pStream);
            JSONObject lRootObject = new JSONObject(lString);
            int lVersion = lRootObject.getInt("version");
            JSONArray lFileList = lRootObject.getJSONArray("fileList");
            for (int lIt=0; lIt<lFileList.length(); lIt++){
                JSONObject lFileObject = lFileList.getJSONObject(lIt);
                FileInfo lFileInfo = new FileInfo();
                lFileInfo.fileName = lFileObject.getString("fileName");
                lFileInfo.size = lFileObject.getLong("size");
                lFileInfo.calendar = Calendar.getInstance();
                switch (lVersion) {
                    case 1:
                        String[] lDateStringList = lFileObject.getString("date").split("/");
                        lFileInfo.calendar.set(Calendar.DATE, Integer.parseInt(lDateStringList[0]));
                        lFileInfo.calendar.set(Calendar.MONTH, Integer.parseInt(lDateStringList[1]));
                        lFileInfo.calendar.set(Calendar.YEAR, Integer.parseInt(lDateStringList[2]));
                        lFileInfo.calendar.set(Calendar.HOUR_OF_DAY, 0);
                        lFileInfo.calendar.set(Calendar.MINUTE, 0);
                        lFileInfo.calendar.set(Calendar.SECOND, 0);
                        lFileInfo.calendar.set(Calendar.MILLISECOND, 0);
                        break;
                    default:
                        String[] lDatetimeStringList = lFileObject.getString("datetime").split("_");
                        lFileInfo.calendar.set(Calendar.DATE, Integer.parseInt(lDatetimeStringList[0]));
                        lFileInfo.calendar.set(Calendar.MONTH, Integer.parseInt(lDatetimeStringList[1]));
                        lFileInfo.calendar.set(Calendar.YEAR, Integer.parseInt(lDatetimeStringList[2]));
                        lFileInfo.calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(lDatetimeStringList[3]));
                        lFileInfo.calendar.set(Calendar.MINUTE, Integer.parseInt(lDatetimeStringList[4]));
                        lFileInfo.calendar.set(Calendar.SECOND, Integer.parseInt(lDatetimeStringList[5]));
                        lFileInfo.calendar.set(Calendar.MILLISECOND, Integer.parseInt(lDatetimeStringList[6]));
                        break;
                }
                lFileInfoList.add(lFileInfo);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return lFileInfoList;
    }

    /**
     * Parses the older JSON index token by token: a root object whose fileList array holds objects
     * with fileName, size, and either date or datetime. A parse error stops the read but still
     * returns the entries built so far.
     */
    private static List<FileInfo> LoadWithJackson(InputStream pStream) {
        List<FileInfo> lFileInfoList = new ArrayList<FileInfo>();

        JsonFactory lFactory = new JsonFactory();
        try {
            JsonParser lParser = lFactory.createParser(pStream);
            // Moves onto the opening brace of the root object so that the loop reads its fields.
            lParser.nextToken(); // Begin the 1st root object
            while (lParser.nextToken() != JsonToken.END_OBJECT) {
                String lCurrentName = lParser.getCurrentName();
                // Advances to the field's value, so for version the scalar value is consumed and
                // skipped.
                lParser.nextToken();
                if ("version".equals(lCurrentName)) {
                    // the version is not used
                } else if ("fileList".equals(lCurrentName)) {
                    // The loop ends at the first token that is not a new object, which is normally
                    // the closing bracket of the array.
                    while (lParser.nextToken() == JsonToken.START_OBJECT) { // Begin a FileInfo
                        FileInfo lFileInfo = new FileInfo();
                        lFileInfo.calendar = Calendar.getInstance();
                        while (lParser.nextToken() != JsonToken.END_OBJECT) { // Iterate over FileInfo attributes
                            String lCurrentName2 = lParser.getCurrentName();
                            lParser.nextToken();
                            if ("fileName".equals(lCurrentName2)) {
                                lFileInfo.fileName = lParser.getText();
                            } else if ("size".equals(lCurrentName2)) {
                                lFileInfo.size = lParser.getLongValue();
                            } else if ("date".equals(lCurrentName2)) {
                                String[] lDateStringList = lParser.getText().split("/");
                                lFileInfo.calendar.set(Calendar.DATE, Integer.parseInt(lDateStringList[0]));
                                lFileInfo.calendar.set(Calendar.MONTH, Integer.parseInt(lDateStringList[1]));
                                lFileInfo.calendar.set(Calendar.YEAR, Integer.parseInt(lDateStringList[2]));
                                lFileInfo.calendar.set(Calendar.HOUR_OF_DAY, 0);
                                lFileInfo.calendar.set(Calendar.MINUTE, 0);
                                lFileInfo.calendar.set(Calendar.SECOND, 0);
                                lFileInfo.calendar.set(Calendar.MILLISECOND, 0);
                            } else if ("datetime".equals(lCurrentName2)) {
                                String[] lDateStringList = lParser.getText().split("_");
                                lFileInfo.calendar.set(Calendar.DATE, Integer.parseInt(lDateStringList[0]));
                                lFileInfo.calendar.set(Calendar.MONTH, Integer.parseInt(lDateStringList[1]));
                                lFileInfo.calendar.set(Calendar.YEAR, Integer.parseInt(lDateStringList[2]));
                                lFileInfo.calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(lDateStringList[3]));
                                lFileInfo.calendar.set(Calendar.MINUTE, Integer.parseInt(lDateStringList[4]));
                                lFileInfo.calendar.set(Calendar.SECOND, Integer.parseInt(lDateStringList[5]));
                                lFileInfo.calendar.set(Calendar.MILLISECOND, Integer.parseInt(lDateStringList[6]));
                            } else {
                                // Unknown entry fields are logged and the loop goes on with the
                                // next token.
                                Log.e("vvv", "VFileCacheManager.LoadWithJackson(), Unrecognized field: " + lCurrentName2);
                            }
                        }
                        lFileInfoList.add(lFileInfo);
                    }
                } else {
                    Log.e("vvv", "VFileCacheManager.LoadWithJackson(), Unrecognized field: " + lCurrentName);
                }
            }
            lParser.close();
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return lFileInfoList;
    }
}
