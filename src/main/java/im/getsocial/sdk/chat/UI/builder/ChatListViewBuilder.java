/*
 * Builds the chat-list screen: getContentView creates a ChatList, applies any title set through
 * the chainable setTitle, and hands it to the caller's listener. When the app has registered an
 * action listener, the view is delivered only after that listener approves OPEN_CHAT_LIST through
 * a finalizer.
 */
package im.getsocial.sdk.chat.UI.builder;

import android.content.Context;

import im.getsocial.sdk.chat.UI.content.ChatList;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ViewBuilder;

public class ChatListViewBuilder extends ViewBuilder {
    public static ChatListViewBuilder construct() {
        return new ChatListViewBuilder();
    }

    protected ChatListViewBuilder() {
        super();
    }

    @Override
    public ChatListViewBuilder setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    /**
     * The result always arrives through the callback and never as a return value. It may come
     * later, whenever the app's listener calls finalize.
     */
    protected void getContentView(Context context, final OnContentViewListener onContentViewListener) {
        final ChatList chatList = new ChatList(context);
        if (getTitle() != null) {
            chatList.setTitle(getTitle());
        }

        if (GetSocial.getInstance().getOnActionPerformListener() != null) {
            GetSocial.OnActionPerformListener onActionPerformListener = GetSocial.getInstance().getOnActionPerformListener();
            onActionPerformListener.onActionPerform(GetSocial.Action.OPEN_CHAT_LIST, new GetSocial.OnActionPerformListener.ActionFinalizer() {
                @Override
                public void finalize(boolean shouldPerformAction) {
                    if (shouldPerformAction) {
                        onContentViewListener.onContentView(chatList);
                    } else {
                        // A declined action delivers null, so callers must handle receiving no
                        // view.
                        onContentViewListener.onContentView(null);
                    }
                }
            });
        } else {
            onContentViewListener.onContentView(chatList);
        }
    }
}
