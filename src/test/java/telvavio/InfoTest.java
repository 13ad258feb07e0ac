package telvavio;

import static org.junit.Assert.assertEquals;
import static telvavio.GameHarness.*;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Alert;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class InfoTest
	{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	//Job 14: More info (action 41) shows the platform's info text in an alert, then the MIDlet ends
	@Test
	public void infoAlertThenEnd() throws Exception
		{
		//The MIDlet's properties, as its JAD gives them
		File jad = tmp.newFile("Tinlet.jad");
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-1: Tinlet, , telvavio.Tinlet\nMIDlet-Name: Tinlet\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: telvavio\n");
		out.close();
		// Must be this JVM's first boot, or boot ignores the JAD.
		boot("--propertiesjad", jad.getPath());
		toMainMenu(1);

		// UP twice from Play wraps round to More info.
		press(UP, UP);                          //More info, up round from Play
		final Tinlet midlet = Tinlet.instance;
		final DisplayAccess display = display();
		Menus.tap(FIRE);
		waitFor("the alert", () -> display.getCurrent() instanceof Alert);
		Alert alert = (Alert)display.getCurrent();
		// Name and version, a newline, then the vendor from the JAD.
		assertEquals("Tinlet 1.0.0\ntelvavio", alert.getString());
		display.commandAction(Alert.DISMISS_COMMAND, alert);
		// The MIDlet's context is gone once it has ended.
		waitFor("the MIDlet's end", () -> MIDletBridge.getMIDletContext(midlet) == null);
		}
	}
