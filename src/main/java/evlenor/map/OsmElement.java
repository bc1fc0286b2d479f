/*
 * Holds the id, optional meta data and tag map of a map element, and estimates its size in bytes.
 * The estimate is a fixed base, plus the meta size when meta is present, plus the helper's size of
 * the tag map.
 */
package evlenor.map;

import java.util.TreeMap;

public class OsmElement
{
	public static int TYPE_NODE = 1;
	public static int TYPE_WAY = 2;
	public static int TYPE_RELATION = 3;
	
	public final long id;
	public final MetaInfo meta;
	public final TreeMap<String, String> keyToValue; // Also known as tags.
	
	
	/**
	 * A null meta adds nothing, so an element built without meta counts only the base and the
	 * tags.
	 */
	public int getByteCount()
	{
		int lSize = 24;
		
		if (meta != null)
			lSize += meta.getByteCount();
		
		lSize += VHelper.ByteSizeOf(keyToValue);
		
		return lSize;
	}
	
	/**
	 * Leaves meta null, which getByteCount counts as zero extra bytes.
	 */
	public OsmElement(long pId, TreeMap<String, String> pKeyToValue)
	{
		id = pId;
		meta = null;
		keyToValue = pKeyToValue;
	}
	
	public OsmElement(long pId, TreeMap<String, String> pKeyToValue, MetaInfo pMeta)
	{
		id = pId;
		meta = pMeta;
		keyToValue = pKeyToValue;
	}
	
	public static class MetaInfo
	{
		public final boolean visible;
		public final String timestamp;
		public final long version;
		public final long changeset;
		public final String user;
		public final long uid;
		
		public MetaInfo(boolean pVisible, String pTimestamp, long pVersion, long pChangeset, String pUser, long pUid)
		{
			visible = pVisible;
			timestamp = pTimestamp;
			version = pVersion;
			changeset = pChangeset;
			user = pUser;
			uid = pUid;
		}
		
		/**
		 * Fixed base plus the helper's sizes of the two string fields, timestamp and user.
		 */
		public int getByteCount()
		{
			int lSize = 80;
			
			lSize += VHelper.ByteSizeOf(timestamp);
			lSize += VHelper.ByteSizeOf(user);
			
			return lSize;
		}
	}
}
