// Stand-in for the forked ChatKit's MessageHolders: which view holder class and layout show each kind of message.
package com.stfalcon.chatkit.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IUser;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.text.SimpleDateFormat;

/**
 * The view holder class and layout for incoming and outgoing text and image messages. A message
 * whose kind has no holder set is shown in a plain TextView or ImageView made in code.
 * <p>
 * Messages are of any type: their ChatKit getters (getId, getUser, getText, getImageUrl,
 * getCreatedAt) are read by name. Holder layouts name their views messageText, messageTime and
 * image.
 */
public class MessageHolders {

    private static final int INCOMING_TEXT = 1;
    private static final int INCOMING_IMAGE = 2;
    private static final int OUTCOMING_TEXT = -1;
    private static final int OUTCOMING_IMAGE = -2;

    private final HolderConfig[] configs = new HolderConfig[5];
    private MessagesListAdapter<?> adapter;

    public MessageHolders setIncomingTextConfig(Class<? extends BaseMessageViewHolder<?>> holder, int layout) {
        configs[2 + INCOMING_TEXT] = new HolderConfig(holder, layout);
        return this;
    }

    public MessageHolders setOutcomingTextConfig(Class<? extends BaseMessageViewHolder<?>> holder, int layout) {
        configs[2 + OUTCOMING_TEXT] = new HolderConfig(holder, layout);
        return this;
    }

    public MessageHolders setOutcomingImageConfig(Class<? extends BaseMessageViewHolder<?>> holder, int layout) {
        configs[2 + OUTCOMING_IMAGE] = new HolderConfig(holder, layout);
        return this;
    }

    /** The fork's link from the holders to the adapter that uses them. */
    public void setMessagesListAdapter(MessagesListAdapter<?> adapter) {
        this.adapter = adapter;
    }

    /** Outgoing when the message user's mine mark equals senderId; image when it has an image url. */
    int getViewType(Object message, String senderId) {
        Object user = read(message, "getUser");
        boolean outgoing = user instanceof IUser && senderId.equals(((IUser) user).getMine());
        boolean image = read(message, "getImageUrl") != null;
        if (outgoing) {
            return image ? OUTCOMING_IMAGE : OUTCOMING_TEXT;
        }
        return image ? INCOMING_IMAGE : INCOMING_TEXT;
    }

    BaseMessageViewHolder<?> createViewHolder(ViewGroup parent, int viewType) {
        HolderConfig config = configs[2 + viewType];
        if (config == null) {
            boolean image = viewType == INCOMING_IMAGE || viewType == OUTCOMING_IMAGE;
            View view = image ? new ImageView(parent.getContext()) : new TextView(parent.getContext());
            int size = image ? (int) (160 * parent.getResources().getDisplayMetrics().density)
                    : ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
            return new DefaultViewHolder<>(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(config.layout, parent, false);
        try {
            return config.holder.getDeclaredConstructor(View.class).newInstance(view);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value of the message's public no-argument getter, or null when it has none. */
    static Object read(Object message, String getter) {
        try {
            return message.getClass().getMethod(getter).invoke(message);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class HolderConfig {

        final Class<? extends BaseMessageViewHolder<?>> holder;
        final int layout;

        HolderConfig(Class<? extends BaseMessageViewHolder<?>> holder, int layout) {
            this.holder = holder;
            this.layout = layout;
        }
    }

    /**
     * Holder of one message: shows its text, its HH:mm time and its image in the layout's
     * messageText, messageTime and image views, each where the layout has it.
     */
    public abstract static class BaseMessageViewHolder<M> extends RecyclerView.ViewHolder {

        protected ImageLoader imageLoader;
        protected TextView text;
        protected TextView time;
        protected ImageView image;

        public BaseMessageViewHolder(View itemView) {
            super(itemView);
            text = find("messageText");
            time = find("messageTime");
            image = find("image");
        }

        public void onBind(M message) {
            if (text != null) {
                Object value = read(message, "getText");
                text.setText(value == null ? null : value.toString());
            }
            if (time != null) {
                Object createdAt = read(message, "getCreatedAt");
                time.setText(createdAt instanceof Date ? new SimpleDateFormat("HH:mm").format((Date) createdAt) : "");
            }
            if (image != null && imageLoader != null) {
                Object url = read(message, "getImageUrl");
                imageLoader.loadImage(image, url == null ? null : url.toString(), null);
            }
        }

        private <V extends View> V find(String idName) {
            int id = itemView.getResources().getIdentifier(idName, "id", itemView.getContext().getPackageName());
            return id == 0 ? null : itemView.findViewById(id);
        }
    }

    /** Holder of an outgoing text message. */
    public static class OutcomingTextMessageViewHolder<M> extends BaseMessageViewHolder<M> {

        public OutcomingTextMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    /** Holder of an outgoing image message. */
    public static class OutcomingImageMessageViewHolder<M> extends BaseMessageViewHolder<M> {

        public OutcomingImageMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    /** Holder of a message kind with no holder set: its view is itself the text or image view. */
    private static final class DefaultViewHolder<M> extends BaseMessageViewHolder<M> {

        DefaultViewHolder(View view) {
            super(view);
            if (view instanceof ImageView) {
                image = (ImageView) view;
            } else {
                text = (TextView) view;
            }
        }
    }
}
