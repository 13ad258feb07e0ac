package telvavio;

import static org.junit.Assert.*;
import static telvavio.GameHarness.*;
import static telvavio.Menus.go;

import java.io.File;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OptionsTest
	{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	//Job 3: sound, vibration and language are set on page 2 and stored; a restart keeps them; reset clears the stored data
	@Test
	public void optionsSurviveRestartAndReset() throws Exception
		{
		File home = tmp.newFolder();
		// The two halves share one home folder, so the second starts over the records the first
		// stored, as a restart does
		inChild(home, OptionsTest.class, "setOptions");
		inChild(home, OptionsTest.class, "restartAndReset");
		}

	public static void setOptions()
		{
		toMainMenu(0);
		go(2, DOWN, FIRE);
		press(FIRE);                            //sound: on -> off
		assertEquals("Sound: Off", ResourceManager.getString(2));
		press(DOWN, FIRE);                      //vibration: on -> off
		assertEquals("Vibration: Off", ResourceManager.getString(4));
		go(28, DOWN, FIRE);
		go(2, FIRE);                            //English
		go(0, SOFT2);                           //leaving the page stores the settings
		// Of these, a restart must read back indices 3 and 4 as 0
		assertArrayEquals(new int[] {0, 50, 50, 0, 0, 0, 0}, ResourceIndex.settings);
		}

	public static void restartAndReset() throws Exception
		{
		toMainMenu(1);
		assertEquals(0, ResourceIndex.getSetting(3));
		assertEquals(0, ResourceIndex.getSetting(4));

		//Some stored data beside the settings, then reset (the last item)
		String name = ResourceIndex.getStoreName(0);
		// A history record, so there is something for reset to delete
		RecordStore history = RecordStore.openRecordStore(name + "_his", true);
		history.addRecord(new byte[4], 0, 4);
		history.closeRecordStore();
		go(2, DOWN, FIRE);
		// UP from the first row wraps onto reset, the last row
		press(UP, FIRE);
		waitPage(0);
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains(name + "_his"));
		// Reset leaves the save store as one record holding 0
		assertArrayEquals(new int[] {0}, Menus.stored(name + "_sav"));   //"no saved game"
		}
	}
