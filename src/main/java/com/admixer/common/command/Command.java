package com.admixer.common.command;

import android.os.Handler;
import android.os.Looper;

/**
 * A request that runs off the main thread and reports its end on the main thread, unless it was
 * cancelled first.
 */
public abstract class Command {

	public interface OnCommandCompletedListener {
		void onCommandCompleted(Command command);
	}

	OnCommandCompletedListener listener;
	int tag;
	/**
	 * Volatile because cancel runs on the caller's thread while the worker and the main thread
	 * read the flag.
	 */
	volatile boolean cancelled = false;
	/**
	 * 0 means success. Subclasses set other values.
	 */
	protected int errorCode = 0;
	protected String errorMessage;

	public void setOnCommandResult(OnCommandCompletedListener listener) {
		this.listener = listener;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public int getTag() {
		return tag;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void cancel() {
		cancelled = true;
	}

	/** The work itself, on a background thread; sets errorCode and errorMessage on failure. */
	protected abstract void run();

	public void execute() {
		// The main looper is used, so the listener runs on the main thread whichever thread calls
		// execute.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				Command.this.run();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Cancelling does not stop run. It only drops the result here, and the
						// listener is never called.
						if (!cancelled && listener != null) {
							listener.onCommandCompleted(Command.this);
						}
					}
				});
			}
		}).start();
	}
}
