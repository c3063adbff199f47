// Stand-in for the forked ChatKit's MessagesListAdapter: keeps the chat messages newest first and binds them through MessageHolders.
package com.stfalcon.chatkit.messages;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Adapter of a MessagesList. Messages are kept newest first; a message whose user's mine mark
 * equals the sender id is shown with the outgoing holders. In selection mode a long click selects
 * or unselects a message, and while any is selected a click does too.
 */
public class MessagesListAdapter<M> extends RecyclerView.Adapter<MessageHolders.BaseMessageViewHolder<M>> {

    private final String senderId;
    private final MessageHolders holders;
    private final ImageLoader imageLoader;
    private final List<Item<M>> items = new ArrayList<>();
    private SelectionListener selectionListener;
    private int selectedCount;
    private RecyclerView recyclerView;

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    /** Adds the message as the newest one, and scrolls to it when scroll is true. */
    public void addToStart(M message, boolean scroll) {
        items.add(0, new Item<>(message));
        notifyItemInserted(0);
        if (scroll && recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /** Replaces the message with the given id; returns false when there is none. */
    public boolean update(String id, M message) {
        for (int i = 0; i < items.size(); i++) {
            if (Objects.equals(id, MessageHolders.read(items.get(i).message, "getId"))) {
                items.get(i).message = message;
                notifyItemChanged(i);
                return true;
            }
        }
        return false;
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
        if (selectedCount > 0) {
            selectedCount = 0;
            selectionListener.onSelectionChanged(0);
        }
    }

    public void enableSelectionMode(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return holders.getViewType(items.get(position).message, senderId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public MessageHolders.BaseMessageViewHolder<M> onCreateViewHolder(ViewGroup parent, int viewType) {
        return (MessageHolders.BaseMessageViewHolder<M>) holders.createViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(MessageHolders.BaseMessageViewHolder<M> holder, int position) {
        Item<M> item = items.get(position);
        holder.imageLoader = imageLoader;
        holder.itemView.setSelected(item.selected);
        if (selectionListener != null) {
            holder.itemView.setOnLongClickListener(v -> {
                toggleSelection(holder.getBindingAdapterPosition());
                return true;
            });
            holder.itemView.setOnClickListener(v -> {
                if (selectedCount > 0) {
                    toggleSelection(holder.getBindingAdapterPosition());
                }
            });
        }
        holder.onBind(item.message);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    private void toggleSelection(int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        Item<M> item = items.get(position);
        item.selected = !item.selected;
        selectedCount += item.selected ? 1 : -1;
        notifyItemChanged(position);
        selectionListener.onSelectionChanged(selectedCount);
    }

    private static final class Item<M> {

        M message;
        boolean selected;

        Item(M message) {
            this.message = message;
        }
    }

    /** Told the number of selected messages whenever it changes. */
    public interface SelectionListener {

        void onSelectionChanged(int count);
    }

    /** Holder of an incoming text message. */
    public static class IncomingMessageViewHolder<M> extends MessageHolders.BaseMessageViewHolder<M> {

        public IncomingMessageViewHolder(View itemView) {
            super(itemView);
        }
    }
}
