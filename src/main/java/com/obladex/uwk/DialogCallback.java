package com.obladex.uwk;

/**
 * Told which button closed a dialog. Closing the window answers CANCEL.
 */
public interface DialogCallback {
	public enum DialogOptions {
		YES, NO, CANCEL
	}

	public void onClose(DialogOptions option);
}
