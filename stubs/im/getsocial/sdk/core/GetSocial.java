/*
 * Stand-in for the core SDK's entry point (the SDK's core can't be had). The app sets its handlers
 * with one setter each and starts it with signIn, which signs in a user listed by the chat server
 * stand-in and connects to it. The server's address is the system property chat.server.url,
 * ws://127.0.0.1:8787 by default.
 */
package im.getsocial.sdk.core;

import android.content.Context;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.callback.OperationVoidCallback;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.communication.wamp.WAMPResultListener;
import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import java.net.URI;

public class GetSocial {
    public static final String SERVER_URL_PROPERTY = "chat.server.url";

    public enum Action {
        OPEN_CHAT_LIST, OPEN_PRIVATE_CHAT, OPEN_PUBLIC_CHAT, SEND_PRIVATE_CHAT_MESSAGE, SEND_PUBLIC_CHAT_MESSAGE
    }

    public enum ContentSource {
        PRIVATE_CHAT_MESSAGE, PUBLIC_CHAT_MESSAGE
    }

    public interface OnActionPerformListener {
        void onActionPerform(Action action, ActionFinalizer finalizer);

        interface ActionFinalizer {
            void finalize(boolean shouldPerform);
        }
    }

    /** Moderates a text the user wrote: returns the text to send, or null to cancel it. */
    public interface OnUserGeneratedContentListener {
        String onUserGeneratedContent(ContentSource source, String content);
    }

    public interface OnUserAvatarClickHandler {
        void onUserAvatarClick(User user);
    }

    public interface OnInviteButtonClickListener {
        void onInviteButtonClick(PluginUtils.Source source);
    }

    private static final GetSocial instance = new GetSocial();
    private static Configuration configuration;

    private Context context;
    private OnActionPerformListener onActionPerformListener;
    private OnUserGeneratedContentListener onUserGeneratedContentListener;
    private OnUserAvatarClickHandler onUserAvatarClickHandler;
    private OnInviteButtonClickListener onInviteButtonClickListener;

    public static GetSocial getInstance() {
        return instance;
    }

    public static synchronized Configuration getConfiguration() {
        if (configuration == null) {
            configuration = new Configuration();
        }
        return configuration;
    }

    public void signIn(Context context, String userGuid, final OperationVoidCallback callback) {
        this.context = context.getApplicationContext();
        URI serverUri = URI.create(System.getProperty(SERVER_URL_PROPERTY, "ws://127.0.0.1:8787"));
        GSWAMPClient.getInstance().connect(serverUri, userGuid, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject details) {
                Session.getInstance().setUser(InternalUser.fromJson(details.getAsJsonObject("user")));
                callback.onSuccess();
            }

            @Override
            public void onFailure(String errorMessage) {
                callback.onFailure(new Exception(errorMessage));
            }
        });
    }

    public Context getContext() {
        return context;
    }

    public User getCurrentUser() {
        Session.Entity entity = Session.getInstance().get(Session.Entity.Type.USER);
        return entity == null ? null : new User((InternalUser) entity.getResource());
    }

    public OnActionPerformListener getOnActionPerformListener() {
        return onActionPerformListener;
    }

    public void setOnActionPerformListener(OnActionPerformListener listener) {
        onActionPerformListener = listener;
    }

    public void setOnUserGeneratedContentListener(OnUserGeneratedContentListener listener) {
        onUserGeneratedContentListener = listener;
    }

    public void setOnUserAvatarClickHandler(OnUserAvatarClickHandler handler) {
        onUserAvatarClickHandler = handler;
    }

    public void setOnInviteButtonClickListener(OnInviteButtonClickListener listener) {
        onInviteButtonClickListener = listener;
    }

    public String onUserGeneratedContentIntent(ContentSource source, String content) {
        if (onUserGeneratedContentListener == null) {
            return content;
        }
        return onUserGeneratedContentListener.onUserGeneratedContent(source, content);
    }

    public void onUserAvatarClickIntent(User user) {
        if (onUserAvatarClickHandler != null) {
            onUserAvatarClickHandler.onUserAvatarClick(user);
        }
    }

    public void onInviteButtonClickListenerIntent(PluginUtils.Source source) {
        if (onInviteButtonClickListener != null) {
            onInviteButtonClickListener.onInviteButtonClick(source);
        }
    }
}
