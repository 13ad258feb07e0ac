package telvavio;

import static org.junit.Assert.*;
import static telvavio.GameHarness.*;
import static telvavio.Menus.go;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import game.TankBattle;

public class SoundTest
	{
	//The vibrations asked of the device, in ms
	static final List<Object> buzz = new Vector<Object>();

	//Job 11: title music, effects (MMAPI clips through SoundPlayer) and vibration (Display.vibrate through AlertHelper)
	@Test
	public void musicEffectsAndVibration()
		{
		// Set before boot, so the clips of the boot are recorded too
		FakeSound.on = true;
		boot();
		final Device device = DeviceFactory.getDevice();
		// Every call is passed on to the real device; vibrate is also recorded
		DeviceFactory.setDevice((Device)Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class}, (p, m, a) ->
			{
			if(m.getName().equals("vibrate")) buzz.add(a[0]);
			return m.invoke(device, a);
			}));

		toMainMenu(0);                          //sound: yes, the title music (1 s at 8 kHz) loops
		// A loop count of -1 makes an MMAPI player loop until it is stopped
		assertEquals(Arrays.asList(8000L, "loop -1", "start"), FakeSound.clips.get(0));

		//Hidden (another screen over the canvas), the MIDlet stops its music; shown again, it plays it again
		Display display = display().getDisplay();
		Displayable canvas = display.getCurrent();
		display.setCurrent(new Form("call"));
		waitFor("the music's stop", () -> FakeSound.clips.get(0).contains("close"));
		display.setCurrent(canvas);
		// A second clip is made rather than the closed one restarted
		waitFor("the music again", () -> FakeSound.clips.size() == 2);

		go(2, DOWN, FIRE);
		press(DOWN, FIRE, FIRE);                //vibration off, then on: a buzz to show it
		// 550 ms is the buzz that shows vibration is on again
		assertEquals(Arrays.asList(550), buzz);
		go(0, SOFT2, UP);                       //back, up onto Play

		//The music stops for the round; a shot plays its sound (150 ms), its blast buzzes (table 32)
		Menus.toRound();
		// Clip 1 is the music made after the canvas was shown again
		assertTrue(FakeSound.clips.get(1).contains("close"));
		// The shot is only possible on side 0's turn, once the battle is ready
		waitFor("the human's turn", () -> TankBattle.instance.getCurrentTank().side == 0 && TankBattle.instance.isReady());
		press(SOFT2);                           //aim
		hold(FIRE, 1500);
		// 1200 samples at 8 kHz are 150 ms
		waitFor("the shot's sound", () -> FakeSound.clips.toString().contains("[1200, start"));
		// 80 ms is the blast's value from table 32
		waitFor("the blast's buzz", () -> buzz.contains(80));

		//Sound switched off and on in the options of the paused round plays the game track (1 s, once)
		go(1, SOFT1);
		go(2, DOWN, FIRE);
		press(FIRE, FIRE);
		// No loop count this time, so the track plays once: 8000 samples at 8 kHz are 1 s
		assertEquals(Arrays.asList(8000L, "start"), FakeSound.clips.get(FakeSound.clips.size() - 1));
		}
	}
