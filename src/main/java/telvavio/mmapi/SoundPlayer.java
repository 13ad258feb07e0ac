package telvavio.mmapi;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import telvavio.ResourceManager;

/*
*	Plays the sound resources (WAV clips held as byte resources) through MMAPI. Where MMAPI
*	fails the game goes on silent.
*/
public final class SoundPlayer
	implements PlayerListener
	{
	//The content type of the sound resources
	private static final String TYPE = "audio/x-wav";

	//The live players keyed by their sound resource id
	private final Hashtable players = new Hashtable();

	//The players that loop, and those that have reported their end
	private final Vector loops = new Vector();
	/**
	 * Filled from playerUpdate on MMAPI's thread without this object's lock; Vector's own locking
	 * covers those calls.
	 */
	private final Vector ended = new Vector();

	//Volume level 0-100; 0 mutes
	private int volume = 100;

	public SoundPlayer() { }

	/*
	*	Plays a sound resource. A forced sound (the title music) first stops every other sound;
	*	others play alongside what is playing. A sound already playing starts again. While muted
	*	nothing is started.
	*/
	public final synchronized void play(int resourceId, boolean force, boolean loop)
		{
		// Stopping happens before the mute check, so a forced sound still clears the others.
		if(force) stop();
		if(volume == 0) return;

		Integer key = new Integer(resourceId);
		Player p = (Player)players.get(key);
		if(p != null)
			{
			players.remove(key);
			close(p);
			}

		p = null;
		try
			{
			byte[] data = ResourceManager.getBytes(resourceId);
			p = Manager.createPlayer(new ByteArrayInputStream(data), TYPE);
			p.addPlayerListener(this);
			p.realize();
			p.prefetch();
			if(loop)
				{
				// -1 loops without end; listing the player in loops keeps its END_OF_MEDIA from
				// releasing it.
				p.setLoopCount(-1);
				loops.addElement(p);
				}
			players.put(key, p);
			// The volume is set before start, so the level applies from the first sample.
			applyVolume(p);
			p.start();
			}
		catch(Throwable t)
			{
			//No sound device, an unsupported clip or a missing resource: stay silent
			if(p != null)
				{
				// The player may already be in players and loops; close also removes it from
				// loops.
				players.remove(key);
				close(p);
				}
			}
		}

	/*
	*	Stops and releases every sound
	*/
	public final synchronized void stop()
		{
		for(Enumeration e = players.elements(); e.hasMoreElements();) close((Player)e.nextElement());
		players.clear();
		loops.removeAllElements();
		ended.removeAllElements();
		}

	/*
	*	Sets the volume level (0-100, 0 mutes: every sound stops). MIDP 2.0 has no pan control, so
	*	pan is not applied.
	*/
	public final synchronized void setVolume(int volume, int pan)
		{
		this.volume = volume;
		if(volume == 0)
			{
			stop();
			return;
			}

		for(Enumeration e = players.elements(); e.hasMoreElements();) applyVolume((Player)e.nextElement());
		}

	/*
	*	Called once a frame: releases the players that have ended
	*/
	public final synchronized void update()
		{
		if(ended.size() == 0) return;

		// Each ended player is found by identity, because the table is keyed by resource id.
		for(int i = ended.size() - 1; i >= 0; --i)
			{
			Player p = (Player)ended.elementAt(i);
			for(Enumeration e = players.keys(); e.hasMoreElements();)
				{
				Object key = e.nextElement();
				if(players.get(key) == p)
					{
					players.remove(key);
					break;
					}
				}
			close(p);
			}
		ended.removeAllElements();
		}

	//Called by MMAPI, possibly on its own thread; the player is released by the next update
	public final void playerUpdate(Player player, String event, Object data)
		{
		if(PlayerListener.ERROR.equals(event) || PlayerListener.CLOSED.equals(event)
			|| (PlayerListener.END_OF_MEDIA.equals(event) && !loops.contains(player)))
			{
			ended.addElement(player);
			}
		}

	private final void applyVolume(Player p)
		{
		try
			{
			VolumeControl control = (VolumeControl)p.getControl("VolumeControl");
			if(control != null) control.setLevel(volume);
			}
		catch(Throwable t) { }
		}

	private final void close(Player p)
		{
		loops.removeElement(p);
		// stop and close are tried separately, so a failing stop does not prevent the close.
		try
			{
			p.stop();
			}
		catch(Throwable t) { }
		try
			{
			p.close();
			}
		catch(Throwable t) { }
		}
	}
