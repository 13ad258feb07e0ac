package telvavio;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
*	Starts the real MIDlet in MicroEmulator's headless launcher inside this JVM and presses keys on
*	its canvas. Each test class runs in a JVM of its own (see the pom), so the game starts once a
*	class with records that start empty. A restart is a new JVM (inChild) whose records are files
*	under a home folder that the two runs share.
*/
public final class GameHarness
	{
	/**
	 * Key codes the canvas gets for the arrows, fire and the soft keys.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	private static boolean booted;

	public static synchronized void boot(String... rms)
		{
		// One boot per JVM; the arguments of later calls are dropped, so a test that needs its own
		// arguments must boot first.
		if(booted) return;
		booted = true;
		List<String> args = new ArrayList<String>(Arrays.asList(rms));
		// The MIDlet loads through the tests' class loader, so statics the tests read, such as
		// Tinlet.instance, are the game's own.
		args.add("--usesystemclassloader");
		args.add("telvavio.Tinlet");
		Headless.main(args.toArray(new String[0]));
		waitFor("the MIDlet's start", () -> Tinlet.instance != null);
		}

	//Boots, answers the sound question with the given item and waits for the main menu
	public static void toMainMenu(int soundAnswer)
		{
		boot();
		waitPage(10);
		// The sound question's first item is taken on 0; any other answer takes the second.
		if(soundAnswer != 0) press(DOWN);
		press(FIRE);
		waitPage(0);
		}

	public static DisplayAccess display()
		{
		return MIDletBridge.getMIDletAccess(Tinlet.instance).getDisplayAccess();
		}

	//A press and a release, each followed by a few drawn frames
	public static void press(int key)
		{
		display().keyPressed(key);
		// Frames between press and release, so the game sees the key down for at least a tick.
		frames(2);
		display().keyReleased(key);
		frames(3);
		}

	public static void press(int... keys)
		{
		for(int key : keys) press(key);
		}

	public static void hold(int key, long millis)
		{
		display().keyPressed(key);
		sleep(millis);
		display().keyReleased(key);
		frames(3);
		}

	public static void frames(int n)
		{
		// Counts drawn frames, not time, so a slow machine still gives the game n ticks.
		final int end = TextMetrics.getFrameCount() + n;
		waitFor(n + " frames", () -> TextMetrics.getFrameCount() >= end);
		}

	public static void waitPage(final int page)
		{
		waitFor("page " + page, () -> ResourceIndex.getMode() == 1 && ResourceIndex.getCurrentPage() == page);
		}

	public static void waitFor(String what, Callable<Boolean> condition)
		{
		// Every wait fails after 30 seconds, naming the mode and page it stood on.
		long end = System.currentTimeMillis() + 30000;
		try
			{
			while(!condition.call())
				{
				if(System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + " (mode " + ResourceIndex.getMode() + ", page " + ResourceIndex.getCurrentPage() + ")");
				sleep(10);
				}
			}
		catch(AssertionError e) { throw e; }
		catch(Exception e) { throw new AssertionError(e); }
		}

	public static void sleep(long millis)
		{
		try { Thread.sleep(millis); } catch(InterruptedException e) { throw new AssertionError(e); }
		}

	//Runs the public static method of a test class in a new JVM, with file records under home
	public static void inChild(File home, Class<?> test, String method, String... jvmArgs) throws Exception
		{
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-Duser.home=" + home.getAbsolutePath());
		cmd.add("-Djava.awt.headless=true");
		// The child gets the same locale, so its strings match the parent's.
		if(System.getProperty("microedition.locale") != null) cmd.add("-Dmicroedition.locale=" + System.getProperty("microedition.locale"));
		cmd.addAll(Arrays.asList(jvmArgs));
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(GameHarness.class.getName());
		cmd.add(test.getName());
		cmd.add(method);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		StringBuilder out = new StringBuilder();
		byte[] buf = new byte[4096];
		// Reading the output until it ends keeps the child from blocking on a full pipe.
		for(int n; (n = p.getInputStream().read(buf)) > 0; ) out.append(new String(buf, 0, n));
		if(p.waitFor() != 0) throw new AssertionError(method + " failed in its own JVM:\n" + out);
		}

	//The child JVM: starts the game with file records, runs the method, exits 0 when it passed
	public static void main(String[] args) throws Exception
		{
		int status = 1;
		try
			{
			// File records live under user.home and outlast this JVM.
			boot("--rms", "file");
			Method m = Class.forName(args[0]).getMethod(args[1]);
			m.invoke(null);
			status = 0;
			}
		catch(Throwable t)
			{
			t.printStackTrace(System.out);
			}
		// halt flushes nothing and runs no shutdown hooks; the exit status tells inChild if the
		// method passed.
		System.out.flush();
		Runtime.getRuntime().halt(status);
		}
	}
