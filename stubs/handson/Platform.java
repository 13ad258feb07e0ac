/*
*	Stand-in for the publisher's platform library class handson.Platform, which cannot be had.
*	Written from its callers (TankBattle): it paints nothing, takes no keys, does nothing on page
*	actions, is always ready and has no options. The purchase check stays in force: the game is a
*	trial (unpaid) unless a test's own call sets it otherwise.
*/
package handson;

import javax.microedition.lcdui.Graphics;

public final class Platform
	{
	//The purchase state: true while unpaid
	private static boolean trial = true;

	public static final boolean paint(Graphics g, int mode) { return false; }

	public static final boolean onKey(int key) { return false; }

	public static final void onAction(int page) { }

	public static final void release() { }

	public static final boolean isReady() { return true; }

	public static final int getOption(int option) { return 0; }

	public static final boolean isTrial() { return trial; }

	/*
	*	For tests only: sets the purchase state. Nothing in the game calls this.
	*/
	public static final void setTrial(boolean value) { trial = value; }
	}
