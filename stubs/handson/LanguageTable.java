/*
*	Stand-in for the publisher's platform library class handson.LanguageTable, which cannot be had.
*	Written from its callers (ResourceManager, ResourceIndex, TextMetrics): the languages of the
*	string table, the device language, the dialog soft key and the platform's info text. Nothing is
*	pending, no input is blocked, there is no intro page and no page part is hidden.
*/
package handson;

import javax.microedition.midlet.MIDlet;

import telvavio.Tinlet;

public final class LanguageTable
	{
	//Language codes in the order of the string table's languages
	public static final String[] languages = {"en"};

	public static final void init() { }

	/*
	*	The device language when it is one of languages, else null
	*/
	public static final String getLanguageCode()
		{
		String locale = System.getProperty("microedition.locale");
		if(locale == null) return null;

		//The language part: "en-US" gives "en"
		int end = locale.indexOf('-');
		if(end < 0) end = locale.indexOf('_');
		String code = (end < 0 ? locale : locale.substring(0, end)).toLowerCase();

		for(int i = 0; i < languages.length; ++i)
			{
			if(languages[i].equals(code)) return languages[i];
			}
		return null;
		}

	/*
	*	The key code of the right soft key (MicroEmulator's devices: SOFT1 is -6, SOFT2 is -7)
	*/
	public static final int getDialogKey() { return -7; }

	public static final boolean isPending() { return false; }

	public static final void showPending() { }

	public static final boolean isInputBlocked() { return false; }

	public static final boolean hasIntroPage() { return false; }

	public static final int getHiddenParts(int page) { return 0; }

	/*
	*	The MIDlet's name, version and vendor from its properties
	*/
	public static final String getInfoText()
		{
		MIDlet midlet = Tinlet.instance;
		if(midlet == null) return "";

		StringBuffer text = new StringBuffer();
		append(text, midlet.getAppProperty("MIDlet-Name"), "");
		append(text, midlet.getAppProperty("MIDlet-Version"), " ");
		append(text, midlet.getAppProperty("MIDlet-Vendor"), "\n");
		return text.toString();
		}

	private static void append(StringBuffer text, String value, String separator)
		{
		if(value == null) return;
		if(text.length() > 0) text.append(separator);
		text.append(value.trim());
		}
	}
