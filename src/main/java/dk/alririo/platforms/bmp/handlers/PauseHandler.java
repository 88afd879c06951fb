package dk.alririo.platforms.bmp.handlers;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Handler whose messages can be held back while its owner is paused, such as an activity between
 * onPause and onResume. While paused, a message that storeMessage accepts is kept and handed to
 * processMessage on resume, in the order it came; any other is dropped.
 */
public abstract class PauseHandler extends Handler {

	private final List<Message> messageQueueBuffer = new ArrayList<Message>();
	private boolean paused;

	public PauseHandler() {
		super();
	}

	public PauseHandler(Handler.Callback callback) {
		super(callback);
	}

	public PauseHandler(Looper looper) {
		super(looper);
	}

	public PauseHandler(Looper looper, Handler.Callback callback) {
		super(looper, callback);
	}

	/**
	 * Sends the messages kept while paused again, then handles new ones at once.
	 */
	public void resume() {
		paused = false;
		while (!messageQueueBuffer.isEmpty()) {
			sendMessage(messageQueueBuffer.remove(0));
		}
	}

	public void pause() {
		paused = true;
	}

	/**
	 * Tells whether a message that arrives while paused is kept for resume.
	 */
	protected abstract boolean storeMessage(Message message);

	/**
	 * Handles a message while not paused.
	 */
	protected abstract void processMessage(Message message);

	@Override
	public void handleMessage(Message msg) {
		if (paused) {
			if (storeMessage(msg)) {
				Message copy = new Message();
				copy.copyFrom(msg);
				messageQueueBuffer.add(copy);
			}
		} else {
			processMessage(msg);
		}
	}
}
