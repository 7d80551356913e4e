import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One MIDI tune from the resources, realized and prefetched once. A failure is printed and the
 * game goes on without that tune.
 */
public final class SoundPlayer {
	private Player player;

	public SoundPlayer(final String resource) {
		try {
			this.player = Manager.createPlayer(SoundPlayer.class.getResourceAsStream(resource), "audio/midi");
			this.player.realize();
			this.player.prefetch();
		} catch (IOException e) {
			e.printStackTrace();
			this.player = null;
		} catch (MediaException e) {
			e.printStackTrace();
			this.player = null;
		}
	}

	/**
	 * Starts the tune from the beginning.
	 */
	public final void play() {
		if (this.player == null) {
			return;
		}
		try {
			this.player.stop();
			this.player.setMediaTime(0L);
			this.player.start();
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	public final void stop() {
		if (this.player == null) {
			return;
		}
		try {
			this.player.stop();
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	public final void setVolume(final int level) {
		if (this.player == null) {
			return;
		}
		final VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
		if (control != null) {
			control.setLevel(level);
		}
	}

	/**
	 * Starts the tune again when it is not playing.
	 */
	public final void ensurePlaying() {
		if (this.player != null && this.player.getState() != Player.STARTED) {
			this.play();
		}
	}
}
