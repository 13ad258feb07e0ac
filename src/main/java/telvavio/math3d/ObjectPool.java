/*
 * Fixed-size stacks of preallocated objects, one for each type id 0 to 3, handed out by a moving
 * cursor instead of allocating.
 */
package telvavio.math3d;

public final class ObjectPool {
	private static int[] indices;
	private static Object[][] pools;
	
	static Object take(int type) {
		// Returns the slot at the cursor and advances it. Taking more than were preallocated,
		// without releasing, runs past the array and throws.
		return pools[type][indices[type]++];
	}
	
	static void release(int type) {
		indices[type]--;				
	}
	
	public static void preallocate(int type, int amount) {
		if (pools == null) {
			indices = new int[4];
			pools = new Object[4][];
		}
		pools[type] = new Object[amount];
		try {
			for (int i = 0; i < amount; i++) {
				pools[type][i] = create(type);
			}
		} catch (Exception e) {}
	}
	
	private static final Object create(int type) {
		if (type == 3)
			return new Vec2();
		return null;
	}
}
