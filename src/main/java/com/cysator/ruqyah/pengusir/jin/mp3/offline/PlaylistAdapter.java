/*
 * Shows a Playlist in a RecyclerView with one inflated audio_list_row per item. Each row's title
 * and description are bound from its item, and the current index is marked through the activated
 * state. Taps and context-menu requests are turned into adapter positions and passed to the two
 * listeners given at construction.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item. The current track's row is activated. A long press builds the row's
 * context menu through OnItemContextListener; Activity then passes the chosen entry to
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface OnItemClickListener {
		void onItemClick(int index);
	}

	public interface OnItemContextListener {
		void onCreateContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextListener contextListener;
	/**
	 * May be null; getItemCount then reports 0, so onBindViewHolder is never reached with a null
	 * playlist.
	 */
	Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener,
			OnItemContextListener contextListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list is replaced, so every row is rebound rather than compared with the old
		// data.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Passing parent with attachToRoot false gives the row layout params from the RecyclerView
		// while leaving attachment to the RecyclerView.
		return new ViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item != null ? item.title : null);
		holder.description.setText(item != null ? item.description : null);
		// Activation is decided only when a row is bound. After the current index changes,
		// affected rows show it once they are rebound; a current index of -1 activates none.
		holder.itemView.setActivated(position == playlist.getCurrentIndex());
	}

	class ViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		ViewHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.row_title);
			description = (TextView) view.findViewById(R.id.row_description);
			view.setOnClickListener(this);
			// This also makes the row long-clickable.
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
			// removed or the data reset, and that value reaches the listener unchanged.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// Same position rule as onClick; the listener adds entries to menu for that index.
			contextListener.onCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
