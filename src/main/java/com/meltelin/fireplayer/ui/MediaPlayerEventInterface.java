/*
 * Wraps a listener interface for media player completion, error and new-source events.
 */
package com.meltelin.fireplayer.ui;

public class MediaPlayerEventInterface{

	public interface MeidaPlayerEventListener{

	    public void onCompletion();
		public void onMediaPlayerError();
        public void onNewSource(String value);
	}

}
