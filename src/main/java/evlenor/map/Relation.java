/*
 * Adds an ordered member list of type, ref and role entries to an element and answers lookups over
 * it. getMemberIds filters members by type and optionally role. indexOf finds an element's
 * position by matching both its id and its type code. Two relations are equal when their ids
 * match. The byte count adds the members' helper size to the base element's.
 */
package evlenor.map;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public class Relation extends OsmElement
{
	public final Vector<Member> members;
	
	
	public int getByteCount()
	{
		int lSize = super.getByteCount();
		
		lSize += VHelper.ByteSizeOf(members);
		
		return lSize;
	}

	
	public Vector<Long> getMemberIds(int pType)
	{
		return getMemberIds(pType, null);
	}
	
	/**
	 * A null role matches any role, and a member with a null role never matches a given role. For
	 * members (way 7 "outer"), (way 8 "inner"), (node 9), the call with TYPE_WAY and "outer" gives
	 * [7], and with a null role gives [7, 8].
	 */
	public Vector<Long> getMemberIds(int pType, String pRole)
	{
		Vector<Long> lIds = new Vector<Long>();
		Iterator<Member> lIt = members.iterator();
		
		while (lIt.hasNext())
		{
			Member lMember = lIt.next();
			
			boolean lMatch = (pRole == null || pRole.equals(lMember.role));
			
			if (lMember.type == pType && lMatch == true)
				lIds.add(lMember.ref);
		}
		
		return lIds;
	}
	
	
	public int indexOf(OsmElement pOsmElement)
	{
		int lIndex = -1;
		
		if (pOsmElement != null)
		{
			// An element of another class keeps 0, which matches only members whose type is 0.
			int lType = 0;
			
			if (pOsmElement instanceof Node)
				lType = TYPE_NODE;
			else if (pOsmElement instanceof Way)
				lType = TYPE_WAY;
			else if (pOsmElement instanceof Relation)
				lType = TYPE_RELATION;
				
			
			Iterator<Member> lIt = members.iterator();
			while (lIt.hasNext())
			{
				Member lMember = lIt.next();
				if (lMember.ref == pOsmElement.id && lMember.type == lType)
				{
					// Member does not override equals, so this finds this same member object,
					// which is the first match.
					lIndex = members.indexOf(lMember);
					break;
				}
			}
		}
		
		return lIndex;
	}
	
	
	/**
	 * Only ids are compared, so a relation equals any other relation with the same id, whatever
	 * its tags or members.
	 */
	public boolean equals(Object pObject)
	{
		if (!(pObject instanceof Relation))
			return false;
		
		Relation lRelation = (Relation)pObject;
		return this.id == lRelation.id;
	}
	
	
	public Relation(long pId, TreeMap<String, String> pKeyToValue, Vector<Member> pMembers)
	{
		super(pId, pKeyToValue);
		
		members = pMembers;
	}
	
	public Relation(long pId, TreeMap<String, String> pKeyToValue, MetaInfo pMeta, Vector<Member> pMembers)
	{
		super(pId, pKeyToValue, pMeta);
		
		members = pMembers;
	}
	
	
	public static class Member
	{
		public final int type;
		public final long ref;
		public final String role;
		
		
		public int getByteCount()
		{
			// Fixed base plus the helper's size of the role string.
			int lSize = 40;
			
			lSize += VHelper.ByteSizeOf(role);
			
			return lSize;
		}
		
		
		public Member(int pType, long pRef, String pRole)
		{
			type = pType;
			ref = pRef;
			role = pRole;
		}
		
		
		@SuppressLint("DefaultLocale")
		public String typeToString()
		{
			String lName;
			
			if (type == TYPE_NODE)
				lName = "node";
			else if (type == TYPE_WAY)
				lName = "way";
			else if (type == TYPE_RELATION)
				lName = "relation";
			else
			{
				// An unknown type gives an empty name and logs an error rather than throwing.
				lName = "";
				String lMsg = String.format("VOsmResponseParser.Member.typeToString() Unknown member type: %d", type);
				Log.e("vvv", lMsg);
			}
			
			return lName;
		}
	}
}
