package telvavio;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/*
*	A sound device for the tests (headless machines have none): a mixer whose clips only record
*	what is done to them. Registered in META-INF/services, it offers its mixer once a test sets on.
*/
public final class FakeSound extends MixerProvider
	{
	/**
	 * volatile, so the sound system sees a test's change from another thread.
	 */
	public static volatile boolean on;

	//One a clip opened: its length in frames, then the calls made on it ("start", "loop -1", "close")
	public static final List<List<Object>> clips = new Vector<List<Object>>();

	private static final Mixer.Info INFO = new Mixer.Info("test", "tests", "records clips", "1") { };

	/**
	 * While on is false no mixer is offered, and the game finds no sound device.
	 */
	public Mixer.Info[] getMixerInfo() { return on ? new Mixer.Info[] {INFO} : new Mixer.Info[0]; }

	public Mixer getMixer(Mixer.Info info)
		{
		return (Mixer)Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] {Mixer.class}, (p, m, a) ->
			{
			switch(m.getName())
				{
				case "getMixerInfo": return INFO;
				case "isLineSupported": return ((Line.Info)a[0]).getLineClass() == Clip.class;
				// -1 is AudioSystem.NOT_SPECIFIED: no limit on lines.
				case "getMaxLines": return -1;
				case "getLine": return clip();
				default: return none(m.getReturnType());
				}
			});
		}

	private static Clip clip()
		{
		final List<Object> calls = new Vector<Object>();
		return (Clip)Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class<?>[] {Clip.class}, (p, m, a) ->
			{
			String name = m.getName();
			// Only open(AudioInputStream) lists a clip, so a clip never opened is not in clips.
			if(name.equals("open") && a != null && a.length == 1)
				{
				// The frame length may be -1 (NOT_SPECIFIED) when the stream does not know it.
				calls.add(((AudioInputStream)a[0]).getFrameLength());
				clips.add(calls);
				}
			else if(name.equals("start") || name.equals("close")) calls.add(name);
			else if(name.equals("loop")) calls.add("loop " + a[0]);
			return none(m.getReturnType());
			});
		}

	private static Object none(Class<?> type)
		{
		// A proxy returning null for a primitive throws NullPointerException, so each primitive
		// gets its zero.
		if(type == boolean.class) return false;
		if(type == int.class) return 0;
		if(type == long.class) return 0L;
		if(type == float.class) return 0f;
		return null;
		}
	}
