package com.obladex.uwk.widgets;

public interface FileDialogCallback {
	/**
	 * The path is absolute, or null when the dialog was cancelled.
	 */
	public void onFileSelected(String path);
}
