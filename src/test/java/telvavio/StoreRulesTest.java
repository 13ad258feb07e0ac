package telvavio;

import static org.junit.Assert.*;
import static telvavio.GameHarness.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StoreRulesTest
	{
	@BeforeClass
	public static void start()
		{
		toMainMenu(1);
		}

	//Records: a missing store reads as null with error 1; ints go into the store's one record as 4 big-endian
	//bytes each and come back the same, as often as they are read (slot 1, the history, which the game leaves alone)
	@Test
	public void recordsRoundTrip() throws Exception
		{
		// The history store does not exist on a fresh start, so reading slot 1 gives null and sets
		// error 1
		assertNull(ResourceManager.getRecordInts(1));
		assertEquals(1, ResourceManager.takeErrorCode());
		// -1 fills all four bytes (FF FF FF FF) and 1 << 20 gives 00 10 00 00, so sign and byte
		// order both show
		int[] values = {7, -1, 1 << 20};
		ResourceManager.setRecordInts(1, values);
		// Written out before the store is read directly
		ResourceManager.flushRecord(1);
		assertArrayEquals(values, Menus.stored(ResourceIndex.getStoreName(0) + "_his"));
		assertArrayEquals(values, ResourceManager.getRecordInts(1));
		// A second read checks that reading does not use the record up
		assertArrayEquals(values, ResourceManager.getRecordInts(1));
		}

	//The package: entries in file order, each read by its type; entries in files of their own load on demand
	@Test
	public void packageEntriesReadByType()
		{
		assertEquals("Select", ResourceManager.getString(25));               //strings
		assertEquals(3, ResourceManager.getWidth(1));                       //ints: key map, "-1 1 3" first
		assertArrayEquals(new int[] {-1, 1, 3}, java.util.Arrays.copyOf(ResourceManager.getInts(1), 3));
		assertEquals(1024, ResourceManager.getShorts(18)[256]);              //shorts: sine
		assertEquals(160, ResourceManager.getImage(7).getWidth());           //image: the logo
		assertEquals("RIFF", new String(ResourceManager.getBytes(28), 0, 4)); //bytes: a sound
		//menus: soft key 3 (Back: string 27, text, action 3), page 2 (title 32, type 1, rows 0 and 3), its language item
		byte[] back = TextMetrics.softKeys[3];
		// & 255 reads byte 2 unsigned; as a signed byte, 255 would come back as -1
		assertArrayEquals(new int[] {27, 255, 3}, new int[] {ResourceManager.readShortAt(back, 0), back[2] & 255, back[3]});
		byte[] page = ResourceIndex.pageInfo[2];
		assertArrayEquals(new int[] {32, 1, 0, 3}, new int[] {ResourceManager.readShortAt(page, 0), page[2], page[3], page[4]});
		byte[] item = ResourceIndex.pageData[2][2];
		// Byte 3 is 28, the language page this item opens; byte 4, the enabling flag, is left out,
		// as it changes with page 2's back target
		assertArrayEquals(new int[] {42, 6, 28, 3}, new int[] {ResourceManager.readShortAt(item, 0), item[2], item[3], item[5]});

		// Splash 36 is loaded only during its boot step
		assertFalse(ResourceManager.isLoaded(36));                          //a splash, unloaded after its step
		ResourceManager.ensureLoaded(36);
		assertEquals(120, ResourceManager.getImage(36).getWidth());
		// Unloaded again so the package is left as the boot left it
		ResourceManager.unload(36);
		}
	}
