// Stand-in for chatkit's MessageHolders (com.stfalcon.chatkit.messages), written from this app's callers.
package com.stfalcon.chatkit.messages;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.stfalcon.chatkit.R;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Which holder class and layout show each kind of message: text or image, incoming or outgoing,
 * and the content types the app registers with a checker. View types: the content type (a byte,
 * or TEXT / IMAGE), negated for outgoing messages; DATE_HEADER for the day headers.
 */
public class MessageHolders {

    static final int VIEW_TYPE_DATE_HEADER = 130;
    private static final int VIEW_TYPE_TEXT = 131;
    private static final int VIEW_TYPE_IMAGE = 132;

    /**
     * These start null here, so createHolder throws for a kind of message whose config was never
     * set; chatkit's MessageHolders starts with its default holders and layouts.
     */
    private HolderConfig incomingText;
    private HolderConfig outcomingText;
    private HolderConfig incomingImage;
    private HolderConfig outcomingImage;
    private final List<ContentTypeConfig> contentTypes = new ArrayList<>();

    public MessageHolders setIncomingTextConfig(Class<? extends BaseMessageViewHolder<? extends IMessage>> holder, int layout) {
        incomingText = new HolderConfig(holder, layout);
        return this;
    }

    public MessageHolders setOutcomingTextConfig(Class<? extends BaseMessageViewHolder<? extends IMessage>> holder, int layout) {
        outcomingText = new HolderConfig(holder, layout);
        return this;
    }

    public MessageHolders setIncomingImageConfig(Class<? extends BaseMessageViewHolder<? extends IMessage>> holder, int layout) {
        incomingImage = new HolderConfig(holder, layout);
        return this;
    }

    public MessageHolders setOutcomingImageConfig(Class<? extends BaseMessageViewHolder<? extends IMessage>> holder, int layout) {
        outcomingImage = new HolderConfig(holder, layout);
        return this;
    }

    public <MESSAGE extends IMessage> MessageHolders registerContentType(
            byte type,
            Class<? extends BaseMessageViewHolder<MESSAGE>> incomingHolder, int incomingLayout,
            Class<? extends BaseMessageViewHolder<MESSAGE>> outcomingHolder, int outcomingLayout,
            ContentChecker<MESSAGE> contentChecker) {
        // The type is not checked here; chatkit throws IllegalArgumentException for type 0, which
        // could not be told apart once negated for outgoing messages.
        contentTypes.add(new ContentTypeConfig(type, new HolderConfig(incomingHolder, incomingLayout),
                new HolderConfig(outcomingHolder, outcomingLayout), contentChecker));
        return this;
    }

    /** Tells whether a message has the content of a registered type. */
    public interface ContentChecker<MESSAGE extends IMessage> {
        boolean hasContentFor(MESSAGE message, byte type);
    }

    // ---- used by MessagesListAdapter ----

    @SuppressWarnings("unchecked")
    int getViewType(Object item, String senderId) {
        if (item instanceof Date) {
            return VIEW_TYPE_DATE_HEADER;
        }
        IMessage message = (IMessage) item;
        int type = VIEW_TYPE_TEXT;
        if (message instanceof MessageContentType.Image && ((MessageContentType.Image) message).getImageUrl() != null) {
            type = VIEW_TYPE_IMAGE;
        } else {
            // Every message is offered to the checkers here; chatkit consults them only for a
            // message that implements MessageContentType.
            for (ContentTypeConfig config : contentTypes) {
                if (((ContentChecker<IMessage>) config.checker).hasContentFor(message, config.type)) {
                    type = config.type;
                    break;
                }
            }
        }
        boolean outcoming = message.getUser().getId().equals(senderId);
        return outcoming ? -type : type;
    }

    RecyclerView.ViewHolder createHolder(ViewGroup parent, int viewType, ImageLoader imageLoader) {
        if (viewType == VIEW_TYPE_DATE_HEADER) {
            return new DateHeaderViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatkit_date_header, parent, false));
        }
        boolean outcoming = viewType < 0;
        int type = Math.abs(viewType);
        HolderConfig config;
        if (type == VIEW_TYPE_TEXT) {
            config = outcoming ? outcomingText : incomingText;
        } else if (type == VIEW_TYPE_IMAGE) {
            config = outcoming ? outcomingImage : incomingImage;
        } else {
            config = null;
            for (ContentTypeConfig contentType : contentTypes) {
                if (contentType.type == type) {
                    config = outcoming ? contentType.outcoming : contentType.incoming;
                }
            }
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(config.layout, parent, false);
        try {
            Constructor<? extends BaseMessageViewHolder<?>> constructor = config.holder.getDeclaredConstructor(View.class);
            constructor.setAccessible(true);
            BaseMessageViewHolder<?> holder = constructor.newInstance(view);
            holder.imageLoader = imageLoader;
            return holder;
        } catch (Exception e) {
            throw new RuntimeException("Cannot create " + config.holder.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    void bind(RecyclerView.ViewHolder holder, Object item, DateFormatter.Formatter dateHeadersFormatter) {
        // A null formatter throws here; chatkit's date header falls back to its own day, month and
        // year format when the formatter is null or gives null.
        if (holder instanceof DateHeaderViewHolder) {
            ((DateHeaderViewHolder) holder).text.setText(dateHeadersFormatter.format((Date) item));
        } else {
            ((BaseMessageViewHolder<IMessage>) holder).onBind((IMessage) item);
        }
    }

    private static class HolderConfig {
        final Class<? extends BaseMessageViewHolder<?>> holder;
        final int layout;

        @SuppressWarnings("unchecked")
        HolderConfig(Class<?> holder, int layout) {
            this.holder = (Class<? extends BaseMessageViewHolder<?>>) holder;
            this.layout = layout;
        }
    }

    private static class ContentTypeConfig {
        final byte type;
        final HolderConfig incoming;
        final HolderConfig outcoming;
        final ContentChecker<?> checker;

        ContentTypeConfig(byte type, HolderConfig incoming, HolderConfig outcoming, ContentChecker<?> checker) {
            this.type = type;
            this.incoming = incoming;
            this.outcoming = outcoming;
            this.checker = checker;
        }
    }

    private static class DateHeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        DateHeaderViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.messageText);
        }
    }

    // ---- holders ----

    /** Shows one message and its time in messageTime; the adapter makes it and calls onBind. */
    public abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends RecyclerView.ViewHolder {

        ImageLoader imageLoader;
        protected TextView time;

        public BaseMessageViewHolder(View itemView) {
            super(itemView);
            time = itemView.findViewById(R.id.messageTime);
        }

        public void onBind(MESSAGE message) {
            time.setText(DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));
        }
    }

    /** A message from someone else. */
    public abstract static class BaseIncomingMessageViewHolder<MESSAGE extends IMessage>
            extends BaseMessageViewHolder<MESSAGE> {

        /**
         * Adds nothing to the base holder here; chatkit's incoming holder also loads the sender's
         * avatar through the ImageLoader.
         */
        public BaseIncomingMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    /** A message from this user. */
    public abstract static class BaseOutcomingMessageViewHolder<MESSAGE extends IMessage>
            extends BaseMessageViewHolder<MESSAGE> {

        public BaseOutcomingMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    /** The text goes in messageText. */
    public static class IncomingTextMessageViewHolder<MESSAGE extends IMessage>
            extends BaseIncomingMessageViewHolder<MESSAGE> {

        protected TextView text;

        public IncomingTextMessageViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.messageText);
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            text.setText(message.getText());
        }
    }

    /** The text goes in messageText. */
    public static class OutcomingTextMessageViewHolder<MESSAGE extends IMessage>
            extends BaseOutcomingMessageViewHolder<MESSAGE> {

        protected TextView text;

        public OutcomingTextMessageViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.messageText);
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            text.setText(message.getText());
        }
    }

    /** The picture is loaded into image by the adapter's ImageLoader. */
    public static class IncomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image>
            extends BaseIncomingMessageViewHolder<MESSAGE> {

        protected ImageView image;

        public IncomingImageMessageViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            // With no ImageLoader set on the adapter this throws; chatkit skips loading the
            // picture when the loader is null.
            imageLoader.loadImage(image, message.getImageUrl());
        }
    }

    /** The picture is loaded into image by the adapter's ImageLoader. */
    public static class OutcomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image>
            extends BaseOutcomingMessageViewHolder<MESSAGE> {

        protected ImageView image;

        public OutcomingImageMessageViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            imageLoader.loadImage(image, message.getImageUrl());
        }
    }
}
