/*
 * Binds a Playlist to a RecyclerView through a row layout chosen by the caller, whose text views
 * must have the ids android.R.id.text1 and text2. The click and long-press handlers are set once
 * per holder and look up the row's position when the event happens, so a recycled row reports its
 * current position. setPlaylist swaps the list and redraws every row. A null list shows no rows.
 */
package com.mivovik.audiomp3babysharkoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row per track: the title (or the url when the title is empty) and the
 * description. The current track's row is activated. A click plays the row and a long press
 * builds its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is read at click time, not when the row is bound. While the row is
				// being removed it can be RecyclerView.NO_POSITION (-1), and the listener gets
				// that value unchanged.
				itemClickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		// Example: an item with title "" and url "a.mp3" shows "a.mp3".
		holder.title.setText(item.title.length() > 0 ? item.title : item.url);
		holder.description.setText(item.description);
		// GONE, unlike INVISIBLE, frees the second line's space, so a row with no description
		// leaves no blank gap.
		holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
		// Set on every bind, so a recycled row that showed the current track is cleared when it is
		// reused for another track.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		ViewHolder(View itemView) {
			super(itemView);
			// The casts need both ids to be TextViews in the row layout.
			title = (TextView) itemView.findViewById(android.R.id.text1);
			description = (TextView) itemView.findViewById(android.R.id.text2);
		}
	}
}
