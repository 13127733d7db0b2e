/*
 * Pairs one editor with a list of its channels, reports whether any of those channels is new, and
 * keeps a flag the page sets and reads.
 */
package com.torlano.library.model;

import java.util.ArrayList;

/**
 * An editor with those of its channels that belong to one category, as the category pages group
 * them. The expanded state is kept by the page.
 */
public final class PressEditorWithChannels {
	private PressEditor editor;
	private ArrayList<PressChannel> listChannel;
	/**
	 * False on construction. Only setExpended changes it; the object never sets it itself.
	 */
	private boolean expended;

	public PressEditorWithChannels(PressEditor editor, ArrayList<PressChannel> listChannel) {
		this.editor = editor;
		this.listChannel = listChannel;
	}

	public PressEditor getEditor() { return editor; }
	public ArrayList<PressChannel> getListChannel() { return listChannel; }

	/**
	 * New when one of its channels is new.
	 */
	public boolean isNouveau() {
		// Stops at the first new channel. An empty list gives false, and a null list passed to the
		// constructor would throw here.
		for(PressChannel channel : listChannel) {
			if(channel.isNouveau()) return true;
		}
		return false;
	}

	public boolean isExpended() { return expended; }
	public void setExpended(boolean expended) { this.expended = expended; }
}
