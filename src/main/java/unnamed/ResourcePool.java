/*
 * Keeps one shared pool of 100 loaded resources and 100 live Collider instances, in slot arrays
 * with matching in-use arrays, plus a table routing event keys to Drawable handlers. loadResource
 * reuses the slot already holding a path, acquireInstance builds a Collider from it in a reusable
 * or free slot, and updateAll ticks every live one. The arrays are static but created by the
 * private constructor, so getInstance must run before any static lookup.
 */
package unnamed;

import java.util.Hashtable;

public final class ResourcePool
{
	static ResourcePool instance;
	public static int slotCount = 100;
	public static Resource[] resources;
	public static boolean[]  resourceUsed;	
	public static int instanceCount = 100;
	public static boolean[] instanceUsed;
	public static Collider[] instances;
	Hashtable listeners;

	private ResourcePool()
	{
		// Every slot starts with an empty Resource not marked in use; loadResource puts a fresh
		// one in place when it claims a slot.
		resources = new Resource[slotCount];
		resourceUsed = new boolean[slotCount];
		for (int idx = 0; idx < slotCount; ) 
		{
			resources[idx++] = new Resource();
		}
		instances    = new Collider[instanceCount];
		instanceUsed = new boolean[instanceCount];
		for (int idx = 0; idx < instanceCount; idx++) 
		{
			instanceUsed[idx] = false;
			instances[idx]    = null;
		}
		listeners = new Hashtable();
	}
	
	public static ResourcePool getInstance() 
	{
		if (instance == null)
		{
			instance = new ResourcePool();
		}
		return instance;
	}

	/**
	 * Registering a key again replaces the earlier handler; Hashtable rejects a null key or
	 * handler.
	 */
	public void register(Drawable handler, String key) 
	{
		listeners.put(key, handler);
	}
	
	/**
	 * Unknown keys are ignored; the handler receives the calling Collider and the command string.
	 */
	public void dispatch(Collider caller, String eventKey, String command) 
	{
		Drawable target = (Drawable) listeners.get(eventKey);
		if (target != null) 
		{
			target.execute(caller, command);
		}
	}
	
	public void updateAll() 
	{
		for (int idx = 0; idx < instanceCount; idx++) 
		{
			if ((instanceUsed[idx]) && (instances[idx] != null))
			{
				instances[idx].update();
			}
		}
	}

	/**
	 * Returns the slot of an already loaded path, so each path is loaded once. Otherwise it loads
	 * into the first free slot, or returns -1 when all slots are taken.
	 */
	public static int loadResource(String path) 
	{
		int existing = findResourceIndex(path);
		if (existing >= 0) 
		{ 
			return existing;
		}
		
		int slot = findFreeResourceSlot();
		if (slot == -1) 
		{
			return -1;
		}
		
		resources[slot] = new Resource();
		resources[slot].index  = (byte) slot;
		resourceUsed[slot] = true;
		resources[slot].load(path);

		return slot;
	}
	
	public static int findResourceFile(String name) 
	{
		// Example: the name hero is looked up as /hero.s among slots in use.
		String path = new StringBuffer().append("/").append(name).append(".s").toString();
		for (int idx = 0; idx < slotCount; idx++) 
		{
			if ((resourceUsed[idx]) && (resources[idx].path.equals(path))) 
			{
				return idx;
			}
		}
		return -1;
	}
	
	public static int findFreeResourceSlot()
	{
		for (int idx = 0; idx < slotCount; idx++)
		{
			if (!resourceUsed[idx])
			{
				return idx;
			}
		}
		return -1;
	}
	
	/**
	 * Matches any slot holding this path, whether or not it is marked in use.
	 */
	public static int findResourceIndex(String path) 
	{
		int i = 0;
		while (i < slotCount)
		{
			if ((resources[i] != null) && (resources[i].path != null) && (resources[i].path.equals(path))) 
			{
				return i;
			}
			i++;
		}
		return -1;
	}

	/**
	 * Expects freeIndex to be an unused slot; the Collider is given its own slot and resource
	 * index, which keepOnly and acquireInstance read later.
	 */
	public Collider createInstance(int resIndex, int freeIndex, Drawable owner)
	{
		instanceUsed[freeIndex] = true;
		instances[freeIndex]    = resources[resIndex].newInstance(owner, true);
		instances[freeIndex].setIndex(freeIndex);
		instances[freeIndex].setResourceIndex(resIndex);
		return instances[freeIndex];
	}
	
	/**
	 * Frees every resource and instance slot except the kept Collider's own two, then sets mode 1
	 * on its resource, so that resource slot must still hold a Resource.
	 */
	public static void keepOnly(Collider kept)
	{
		int size = resources.length;
		for (int idx = 0; idx < size; idx++)
		{
			if (kept.getResourceIndex() != idx) 
			{
				resourceUsed[idx] = false;
				resources[idx] = null;
			}
		}
		size = instances.length;
		for (int idx = 0; idx < size; idx++) 
		{
			if (kept.getIndex() != idx) 
			{
				instanceUsed[idx] = false;
				instances[idx] = null;
			}
		}
		resources[kept.getResourceIndex()].setMode(1);
	}
	
	public static void releaseAll()
	{
		int size = resources.length;
		
		for (int idx = 0; idx < size; idx++)
		{
			resourceUsed[idx] = false;
			resources[idx] = null;
		}
		size = instances.length;
		for (int idx = 0; idx < size; idx++) 
		{
			instanceUsed[idx] = false;
			instances[idx] = null;
		}
	}
	
	/**
	 * First reuses a slot whose instance is in state 3 with the same resource and owner, replacing
	 * it with a new instance. Otherwise takes the first unused slot.
	 * null when all resource slots or all instance slots are taken.
	 */
	public Collider acquireInstance(String path, Drawable owner)
	{		
		int resIndex = loadResource(path);
		int freeIndex = -1;
		if (resIndex != -1)
		{
			for (int idx = 0; idx < instanceCount; idx++) 
			{
				// getIndex equal to idx checks that the Collider still sits in its own slot.
				if ( (instances[idx] != null) && (instances[idx].state == 3) &&
								(instances[idx].getIndex()== idx) && (instances[idx].getResourceIndex() == resIndex) && 
								(instances[idx].owner.equals(owner)) )
				{
					instanceUsed[idx] = true;
					instances[idx] = resources[resIndex].newInstance(owner, false);
					instances[idx].setIndex(idx);
					instances[idx].setResourceIndex(resIndex);									
					return instances[idx];
				}
			}			
		}
		for (int idx = 0; idx < instanceCount; idx++)
		{
			if (!instanceUsed[idx]) 
			{
				freeIndex = idx;
				break;
			}
		}	
		// A free instance slot is not enough on its own; a failed resource load also yields null.
		if ((resIndex == -1) || (freeIndex == -1))
		{
			return null;
		}
		return createInstance(resIndex, freeIndex, owner);	
	}
}
