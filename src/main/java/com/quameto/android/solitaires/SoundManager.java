/*
 * Plays game sound effects through a SoundPool that only a dedicated HandlerThread uses, shared by
 * counted clients. For the first client, initSounds starts the thread and queues a load message;
 * later clients only raise the count. playSound posts the sound index. cleanup lowers the count
 * and at zero posts a message that stops the thread and releases the pool. Messages run in posting
 * order, so loading is queued before any play. Failures are passed to NonFatalError.collectReport
 * instead of being thrown.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseIntArray;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.queenie.R;

class SoundManager {

	static class SoundHandler extends Handler
	{
        /**
         * Up to 4 sounds can play at the same time.
         */
        private final SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        private final SparseIntArray soundPoolMap = new SparseIntArray(8);
		/**
		 * Only the most recent stream is kept, so cleanup stops just that one.
		 */
		private int streamID;

		SoundHandler(Looper looper)
		{
			super(looper);
		}

		private void loadSounds()
		{
			try{
				Context applicationContext = CardGameApplication.getAppContext();
				// add sounds to play
				soundPoolMap.put(0, soundPool.load(applicationContext, R.raw.put_card, 1));
				soundPoolMap.put(1, soundPool.load(applicationContext, R.raw.shuffle, 1));
				soundPoolMap.put(2, soundPool.load(applicationContext, R.raw.undo, 1));
				soundPoolMap.put(3, soundPool.load(applicationContext, R.raw.applause, 1));
				soundPoolMap.put(7, soundPool.load(applicationContext, R.raw.disappointment, 1));
				soundPoolMap.put(4, soundPool.load(applicationContext, R.raw.get_card, 1));
				soundPoolMap.put(5, soundPool.load(applicationContext, R.raw.tik, 1));
				soundPoolMap.put(6, soundPool.load(applicationContext, R.raw.tak, 1));
			} catch (Throwable e) {
				AdWhirlUtil.NonFatalError.collectReport(e);
			}
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what) {
				case 0: // load sounds
					loadSounds();
					break;
					
				case 1: // play sound
					try {
						// An unknown index gives SparseIntArray's default 0, which SoundPool.play
						// treats as no sound.
						int soundId = soundPoolMap.get(msg.arg1);
						streamID = soundPool.play(soundId, 1, 1, 0, 0, 1);
					} catch(Throwable e) {
						AdWhirlUtil.NonFatalError.collectReport(e);
					}
					break;
					
				case 2: // clean sound pool
					// quit drops queued messages but lets this handler finish, so stop and release
					// still run.
					getLooper().quit();
					soundPool.stop(streamID);
					soundPool.release();
					break;
			}
		}

	}
	
	private static int clientsCount = 0;
	
	private static final SoundManager soundManager = new SoundManager();
	
	public static void initSounds()
	{
		soundManager.initSoundsInternal();
	}
	
	public static void playSound(int index)
	{
		soundManager.playSoundInternal(index);
	}
	
	public static void cleanup()
	{
		soundManager.cleanupInternal();
	}
	
	private SoundHandler soundHandler;

	private void initSoundsInternal() {
		// clientsCount is static and counts every initSounds call not yet matched by cleanup.
		if (clientsCount > 0)
		{
			clientsCount++;
		}
		else
		{
            try {
                HandlerThread soundsThread = new HandlerThread("Solitaire.SoundHandlerThread");
                soundsThread.start();
                soundHandler = new SoundHandler(soundsThread.getLooper());
                soundHandler.sendEmptyMessage(0);
                // The count rises only if the thread started, so after a failed setup, play and
                // cleanup report IllegalStateException.
                clientsCount++;
            } catch (Throwable e) {
				AdWhirlUtil.NonFatalError.collectReport(e);
            }
		}
	}

	private void playSoundInternal(int index)
	{
        try {
            if (clientsCount < 1)
                throw new IllegalStateException("playSound before initSounds");
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = index;
            soundHandler.sendMessage(msg);
        } catch (Throwable e) {
			AdWhirlUtil.NonFatalError.collectReport(e);
        }
	}
	
	private void cleanupInternal()
	{
        try {
            if (clientsCount < 1)
                throw new IllegalStateException("cleanup before initSounds");
            // At zero the handler is dropped, and a later initSounds starts a fresh thread.
            if (--clientsCount == 0) {
                soundHandler.sendEmptyMessage(2);
                soundHandler = null;
            }
        } catch (Throwable e) {
			AdWhirlUtil.NonFatalError.collectReport(e);
        }
	}
}
