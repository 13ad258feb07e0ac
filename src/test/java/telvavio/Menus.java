package telvavio;

import static telvavio.GameHarness.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

//Steps the menu tests share
final class Menus
	{
	//Key codes of the number keys, * and #
	static final int STAR = 42, HASH = 35, K0 = 48, K1 = 49, K2 = 50, K3 = 51;

	//Presses the keys, then waits for the page they lead to
	static void go(int page, int... keys)
		{
		// Without the wait, the next keys could reach the page being left
		press(keys);
		waitPage(page);
		}

	//From the main menu (on Play) into a round: Play, Start (up from the first row), Next in the shop, OK on the first-game help
	static void toRound()
		{
		go(15, FIRE);
		// UP from the first row wraps onto the last, Start
		go(18, UP, FIRE);
		go(21, SOFT2);
		// No page to wait for here: OK leads into the round, which shows as mode 2
		press(SOFT1);
		waitFor("the round", () -> ResourceIndex.getMode() == 2);
		}

	//A press and a release inside one frame, without waiting for frames (for keys that end the MIDlet)
	static void tap(int key)
		{
		// Frames are not waited for, because they stop once the MIDlet has ended
		display().keyPressed(key);
		display().keyReleased(key);
		}

	/**
	 * Reads a static field whatever its access; get(null) works for static fields only
	 */
	static Object field(Class<?> owner, String name) throws Exception
		{
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
		}

	//The ints of the one record in the named store (4 bytes each, big-endian)
	static int[] stored(String store) throws Exception
		{
		// With false, a missing store throws rather than being made
		RecordStore rs = RecordStore.openRecordStore(store, false);
		byte[] b = rs.getRecord(1);
		rs.closeRecordStore();
		// A length that is not a multiple of 4 drops its last bytes
		int[] v = new int[b.length / 4];
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
		for(int i = 0; i < v.length; i++) v[i] = in.readInt();
		return v;
		}
	}
