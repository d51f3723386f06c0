/*
 * Shows one chat room as a screen: a bottom-stacked message list, a tooltip, a no-connection
 * placeholder and a text input bar. Each static factory creates the view and starts an async
 * lookup from a user id, provider id, room name, topic or ready room. Every lookup ends in
 * handleChatRoom, which sets up the adapter and title, subscribes or loads history, and attaches
 * live message and typing/presence listeners. onResume and onPause subscribe and unsubscribe
 * public rooms and follow the connection state, and onDestroy removes the listeners. The
 * loadingChatHistory and subscribingRoom flags keep subscribe and history requests from
 * overlapping, and updateView posts visibility changes to the main thread.
 */
package im.getsocial.sdk.chat.UI.content;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;

import im.getsocial.airx.Subscription;
import im.getsocial.airx.functions.Action1;
import im.getsocial.sdk.chat.ChatManager;
import im.getsocial.sdk.chat.ChatMessage;
import im.getsocial.sdk.chat.ChatMessageContent;
import im.getsocial.sdk.chat.ChatRoom;
import im.getsocial.sdk.chat.ChatRoomAdapter;
import im.getsocial.sdk.chat.GetSocialChat;
import im.getsocial.sdk.chat.PrivateChatRoom;
import im.getsocial.sdk.chat.PublicChatRoom;
import im.getsocial.sdk.chat.TypingStatus;
import im.getsocial.sdk.chat.UI.components.ChatStatusRow;
import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.chat.observers.ChatManagerObserver;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.components.EmptyView;
import im.getsocial.sdk.core.UI.components.Input;
import im.getsocial.sdk.core.UI.components.LoadingIndicator;
import im.getsocial.sdk.core.UI.components.MultiTextView;
import im.getsocial.sdk.core.UI.components.OverscrollingListView;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.callback.OperationCallback;
import im.getsocial.sdk.core.callback.OperationVoidCallback;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetGuid;
import im.getsocial.sdk.core.operations.GetUser;
import im.getsocial.sdk.core.resources.PresenceType;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.CompatibilityManager;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;
import im.getsocial.sdk.core.util.SimpleStringAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@SuppressLint("ViewConstructor")
public class Chat extends ContentView implements AdapterView.OnItemLongClickListener {

  /**
   * Delay before handleChatRoom(null) shows the tooltip: 5 seconds, or 5000 ms. The pending run is
   * cancelled in onPause and when a public room subscribe succeeds, and it is re-posted on each
   * later null call.
   */
  private static final long userCouldNotConnectTimeoutMillis = TimeUnit.SECONDS.toMillis(5);
  /**
   * Page size for both the first history load and each older page fetched by pull-to-refresh.
   */
  private static final int HISTORY_MSG_PER_PAGE = 20;

  /**
   * Created in onResume only when absent or already unsubscribed, so repeated resumes never stack
   * connection listeners; onPause unsubscribes it.
   */
  private Subscription connectionListeningSubscription;

  // list rows that precede the first message
  private final int extraViewCount = 2;
  /**
   * Null until a lookup finishes, and also after a failed lookup. removeUserFromRoom replaces it
   * with the room returned by ChatManager.
   */
  private ChatRoom chatRoom;
  /**
   * Presence of the other participant in a private room, written by fetchPresence and drawn by
   * refreshTitleBadge.
   */
  private PresenceType presence = PresenceType.OFFLINE;
  private ChatManagerObserver chatManagerObserver;
  private GetSocialChat.RoomMessageListener roomMessageListener;

  /**
   * Returns at once, and the view fills in when GetUser completes. Success goes through
   * handleEntity to find the private room, and failure goes straight to the no-room state. Unlike
   * the other lookup factories, it does not switch loading on first.
   */
  public static Chat constructWithUserId(Context context, String guid) {
    final Chat chat = new Chat(context);

    GetUser getUser = new GetUser();
    getUser.guid = guid;
    getUser.setObserver(new OperationObserver(true) {
      @Override
      protected void onSuccess(OperationBase operation) {
        chat.handleEntity(((GetUser) operation).user);
      }

      @Override
      protected void onFailure(OperationBase operation) {
        chat.handleChatRoom(null);
      }
    });

    OperationHandler.getInstance().execute(getUser);

    return chat;
  }

  /**
   * Resolves provider plus user id to a guid, with three outcomes. A null guid gives the no-room
   * state. The guid of the user already in the session also gives the no-room state. Any other
   * guid fetches that user and continues through handleEntity.
   */
  public static Chat constructWithUserIdAndProviderId(Context context, String userId, String provider) {
    final Chat chat = new Chat(context);

    chat.setLoading(true);

    GetGuid getGuid = new GetGuid();
    getGuid.provider = provider;
    getGuid.id = userId;
    getGuid.setObserver(new OperationObserver(true) {
      @Override
      protected void onFailure(OperationBase operation) {
        chat.handleChatRoom(null);
      }

      @Override
      protected void onSuccess(OperationBase operation) {
        Session session = Session.getInstance();
        String guid = ((GetGuid) operation).guid;

        // True when there is no session user or the guids differ. With a session user and a null
        // guid, equalsIgnoreCase(null) is false, so this branch is taken and the null check below
        // sends it to the no-room state.
        if (!session.isUserInSession() || !session.get(Session.Entity.Type.USER).getGuid().equalsIgnoreCase(guid)) {
          if (guid == null) {
            chat.handleChatRoom(null);
          } else {
            GetUser getUser = new GetUser();
            getUser.guid = guid;
            getUser.setObserver(new OperationObserver(true) {
              @Override
              protected void onFailure(OperationBase operation) {
                chat.handleChatRoom(null);
              }

              @Override
              protected void onSuccess(OperationBase operation) {
                chat.handleEntity(((GetUser) operation).user);
              }
            });

            OperationHandler.getInstance().execute(getUser);
          }
        } else {
          chat.handleChatRoom(null);
        }
      }
    });

    OperationHandler.getInstance().execute(getGuid);

    return chat;
  }

  /**
   * Looks up the public room by name. On failure it logs and shows the no-room state.
   */
  public static Chat constructForRoomName(Context context, String roomName) {
    final Chat chat = new Chat(context);

    chat.setLoading(true);

    GetSocialChat.getInstance().getPublicRoom(roomName, new OperationCallback<PublicChatRoom>() {
      @Override
      public void onSuccess(PublicChatRoom data) {
        chat.handleChatRoom(data);
      }

      @Override
      public void onFailure(Exception exception) {
        Log.d("Could not create or get a room with that name");
        chat.handleChatRoom(null);
      }
    });

    return chat;
  }

  /**
   * If ChatManager already knows a room for the topic, this reuses constructForDialog. Otherwise
   * it fetches the room info and joins the room, and only a successful join hands the room to the
   * view; either failure gives the no-room state.
   */
  public static Chat constructForChatRoomTopic(Context context, String topic) {
    ChatRoom knownChatRoom = ChatManager.getInstance().getChatRoomForTopic(topic);
    if (knownChatRoom != null) {
      return constructForDialog(context, knownChatRoom);
    }

    final Chat chat = new Chat(context);

    chat.setLoading(true);

    ChatManager.getInstance().getRoomInfo(topic, new ChatGeneralObserver(true) {
      @Override
      protected void onSuccess(Object... results) {
        final ChatRoom chatRoom = (ChatRoom) results[0];
        ChatManager.getInstance().joinRoom(chatRoom, new ChatGeneralObserver(true) {
          @Override
          protected void onSuccess(Object... results) {
            chat.handleChatRoom(chatRoom);
          }

          @Override
          protected void onFailure(String errorMessage) {
            chat.handleChatRoom(null);
          }
        });
      }

      @Override
      protected void onFailure(String errorMessage) {
        chat.handleChatRoom(null);
      }
    });

    return chat;
  }

  /**
   * handleChatRoom runs synchronously during construction, so the room is set up before the caller
   * gets the view.
   */
  public static Chat constructForDialog(Context context, ChatRoom chatRoom) {
    final Chat chat = new Chat(context);

    chat.handleChatRoom(chatRoom);

    return chat;
  }


  /**
   * Bound to the main looper, so updateView bodies and the delayed tooltip always run on the UI
   * thread, whatever thread the network callbacks use.
   */
  private Handler handler = new Handler(Looper.getMainLooper());

  private Input input;
  /**
   * Set while the latest-page history request is in flight. Together with subscribingRoom, it
   * makes loadChatHistory and subscribeForRoom return early so the two never overlap.
   */
  private boolean loadingChatHistory;
  private boolean subscribingRoom;
  /**
   * Set by any handleChatRoom call, including a null room. updateView shows the input only once
   * this is true.
   */
  private boolean setChatRoomWasCalled;
  private EmptyView noConnectionView;
  /**
   * Set by setTitle, so handleChatRoom does not overwrite a title set earlier, such as the display
   * name from handleEntity.
   */
  private boolean hasTitle;
  private MultiTextView tooltipView;
  private OverscrollingListView overscrollingListView;
  private ChatStatusRow chatStatusRow;
  private ChatRoomAdapter chatRoomAdapter;


  /**
   * Builds the views, then calls updateView so the no-connection placeholder appears at once if
   * the client is offline.
   */
  private Chat(Context context) {
    super(context);

    buildView(context);
    updateView();
  }

  /**
   * Registers a room message listener only for a non-null room. It also always adds a ChatManager
   * observer for typing and presence notifications. Both filter by comparing room ids with this
   * room, and onDestroy removes both.
   */
  private void subscribeToChatMessages(final ChatRoom chatRoom) {
    if (chatRoom != null) {
      roomMessageListener = new GetSocialChat.RoomMessageListener() {
        @Override
        public void onPublicRoomMessage(PublicChatRoom publicChatRoom, ChatMessage chatMessage) {
          if (publicChatRoom.getRoomId().equals(chatRoom.getRoomId())) {
            processChatMessage(chatMessage);
          }
        }

        @Override
        public void onPrivateRoomMessage(PrivateChatRoom privateChatRoom, ChatMessage chatMessage) {
          if (privateChatRoom.getRoomId().equals(chatRoom.getRoomId())) {
            processChatMessage(chatMessage);
          }
        }
      };

      GetSocialChat.getInstance().addRoomMessageListener(roomMessageListener);
    }

    chatManagerObserver = new ChatManagerObserver(true) {
      @Override
      protected void onNotification(String name, Object... userInfo) {

        // Typing messages sent by this user are ignored. The status row gets the message together
        // with whether its status is TYPING.
        if (name.equals(ChatManager.ChatDidReceiveTypingStatusMessageNotification)) {
          ChatMessage message = (ChatMessage) userInfo[0];
          if (((ChatRoom) userInfo[1]).getRoomId().equals(chatRoom.getRoomId()) && !message.wasSentByMe()) {
            chatStatusRow.setStatusMessage(message, message.getContent().getTypingStatus() == TypingStatus.TYPING);
          }
        }

        // For a presence notification, userInfo[0] holds an Integer presence code and userInfo[1]
        // holds the room. The code is converted with PresenceType.fromInt and drawn as the title
        // badge.
        if (name.equals(ChatManager.ChatDidReceivePresenceMessageNotification)) {
          ChatRoom notifiedRoom = (ChatRoom) userInfo[1];
          if (notifiedRoom.getRoomId().equals(chatRoom.getRoomId())) {
            int presenceTypeValue = (Integer) userInfo[0];
            PresenceType presenceType = PresenceType.fromInt(presenceTypeValue);
            processPresenceNotification(presenceType);
          }
        }
      }
    };

    ChatManager.getInstance().addObserver(chatManagerObserver);
  }

  /**
   * Only messages with text content reach the adapter; any other message is dropped.
   */
  private void processChatMessage(ChatMessage chatMessage) {
    ChatMessageContent chatMessageContent = chatMessage.getContent();
    if (chatMessageContent.hasText()) {
      chatRoomAdapter.handleTextMessage(chatMessage);
    }
  }

  private void processPresenceNotification(PresenceType presenceType) {
    setTitleBadge(getPresenceBitmap(presenceType));
  }

  /**
   * Falls back to the superclass while no room is set, and otherwise returns a fixed code per room
   * class.
   */
  @Override
  public int getSourceIdentifier() {
    if (chatRoom == null) {
      return super.getSourceIdentifier();
    } else if (chatRoom instanceof PrivateChatRoom) {
      return 3;
    } else if (chatRoom instanceof PublicChatRoom) {
      return 4;
    } else {
      return 0;
    }
  }

  /**
   * Does nothing until a room is set. A public room is re-subscribed, which also loads its
   * history, and a private room loads history and presence directly. The connection listener then
   * reloads history each time the state becomes CONNECTED and refreshes visibility on every state
   * change.
   */
  @Override
  public void onResume() {
    super.onResume();

    if (chatRoom == null) {
      return;
    }

    if (chatRoom instanceof PublicChatRoom) {
      subscribeForRoom((PublicChatRoom) chatRoom, null);
    } else {
      loadChatHistory(chatRoom);
      fetchPresence(chatRoom);
    }

    updateView();

    if (connectionListeningSubscription == null || connectionListeningSubscription.isUnsubscribed()) {
      connectionListeningSubscription = GSWAMPClient.getInstance().getConnectionState().subscribe(new Action1<GSWAMPClient.ConnectionState>() {
        @Override
        public void call(GSWAMPClient.ConnectionState state) {
          if (state == GSWAMPClient.ConnectionState.CONNECTED) {
            loadChatHistory(chatRoom);
          }

          updateView();
        }
      });
    }
  }

  /**
   * Cancels the pending tooltip and hides the tooltip, stops listening to the connection, and
   * unsubscribes a public room, ignoring the result. onResume subscribes again.
   */
  @Override
  public void onPause() {
    super.onPause();
    handler.removeCallbacks(userCouldNotConnectRunnable);

    tooltipView.setVisibility(View.GONE);

    if (connectionListeningSubscription != null) {
      connectionListeningSubscription.unsubscribe();
    }

    if (chatRoom instanceof PublicChatRoom) {
      PublicChatRoom publicChatRoom = (PublicChatRoom) chatRoom;
      publicChatRoom.unsubscribe(new OperationVoidCallback() {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onFailure(Exception exception) {

        }
      });
    }
  }

  /**
   * Removes both listeners registered by subscribeToChatMessages before the superclass teardown.
   */
  @Override
  public void onDestroy() {
    if (roomMessageListener != null) {
      GetSocialChat.getInstance().removeRoomMessageListener(roomMessageListener);
    }
    if (chatManagerObserver != null) {
      ChatManager.getInstance().removeObserver(chatManagerObserver);
    }

    super.onDestroy();
  }

  /**
   * Disconnected: hides the list and input, shows the placeholder and stops loading. Connected:
   * shows the list, and shows the input only after handleChatRoom has run. The input's enabled
   * state is left as it is.
   */
  public void updateView() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (!GSWAMPClient.getInstance().isConnected()) {
          setLoading(false);
          noConnectionView.setVisibility(View.VISIBLE);
          overscrollingListView.setVisibility(View.GONE);
          input.setVisibility(View.GONE);
        } else {
          noConnectionView.setVisibility(View.GONE);
          overscrollingListView.setVisibility(View.VISIBLE);
          input.setVisibility(setChatRoomWasCalled ? View.VISIBLE : View.GONE);
        }
      }
    });
  }

  @Override
  public void setTitle(String title) {
    super.setTitle(title);
    hasTitle = true;
  }

  /**
   * Sets an offline badge and the user's display name as title. A user below the minimum chat
   * version gets a tooltip and a visible but disabled input, and no room is requested. Any other
   * user continues with a private room lookup.
   */
  private void handleEntity(final InternalUser user) {
    setTitleBadge(getPresenceBitmap(PresenceType.OFFLINE));
    setTitle(user.getDisplayName());

    if (!user.hasRequiredMinimumChatVersion()) {
      showToolTip(Localisation.getLanguageStrings().ChatMessageUpdateGame);
      input.setVisibility(View.VISIBLE);
      input.setEnabled(false);

      return;
    }

    setLoading(true);

    GetSocialChat.getInstance().getPrivateRoom(new User(user), new OperationCallback<PrivateChatRoom>() {
      @Override
      public void onSuccess(PrivateChatRoom data) {
        handleChatRoom(data);
      }

      @Override
      public void onFailure(Exception exception) {
        Log.d("Cannot create/get room for this user guid " + user.getGuid());
        handleChatRoom(null);
      }
    });
  }

  /**
   * Fired by handler 5 seconds after a null room, unless a successful public subscribe cancels it
   * first.
   */
  private Runnable userCouldNotConnectRunnable = new Runnable() {
    @Override
    public void run() {
      showToolTip(Localisation.getLanguageStrings().ChatMessageUpdateGame);
    }
  };

  /**
   * Every lookup ends here. A null room sets a default title if none exists, schedules the
   * tooltip, shows a disabled input and stops loading. A real room gets a fresh adapter, a title
   * and an offline badge for private rooms, a subscribe or history load, and live listeners.
   */
  private void handleChatRoom(ChatRoom chatRoom) {
    setChatRoomWasCalled = true;
    setLoading(true);

    this.chatRoom = chatRoom;

    if (this.chatRoom == null) {

      if (!hasTitle) {
        setTitle(Localisation.getLanguageStrings().ChatListTitle);
      }

      // Removing before posting leaves at most one pending tooltip, even after repeated null
      // calls.
      handler.removeCallbacks(userCouldNotConnectRunnable);
      handler.postDelayed(userCouldNotConnectRunnable, userCouldNotConnectTimeoutMillis);
      input.setVisibility(View.VISIBLE);
      input.setEnabled(false);

      setLoading(false);

      return;
    }

    // The adapter must exist before loadChatHistory runs, because that method calls
    // notifyDataSetChanged on it.
    chatRoomAdapter = new ChatRoomAdapter();
    overscrollingListView.setAdapter(chatRoomAdapter);
    chatRoomAdapter.setChatRoomAdapterListener(new ChatRoomAdapter.ChatRoomAdapterListener() {
      @Override
      public void avatarLongClicked(User user) {
        showRemoveUserDialog(user);
      }
    });

    if (!hasTitle) {
      String title = "";
      if (this.chatRoom instanceof PrivateChatRoom) {
        PrivateChatRoom privateChatRoom = (PrivateChatRoom) this.chatRoom;
        // An empty or null display name becomes an empty title.
        title = TextUtils.isEmpty(privateChatRoom.getOtherParticipant().getDisplayName()) ? "" : privateChatRoom.getOtherParticipant().getDisplayName();
        setTitleBadge(getPresenceBitmap(PresenceType.OFFLINE));
      } else if (this.chatRoom instanceof PublicChatRoom) {
        PublicChatRoom publicChatRoom = (PublicChatRoom) this.chatRoom;
        title = publicChatRoom.getName();
      }
      setTitle(title);
    }

    // Runs even when a title already exists, so a private room always starts with an offline badge
    // until fetchPresence reports.
    if (this.chatRoom instanceof PrivateChatRoom) {
      setTitleBadge(getPresenceBitmap(PresenceType.OFFLINE));
    }
    input.setVisibility(View.VISIBLE);

    if (this.chatRoom instanceof PublicChatRoom) {
      subscribeForRoom((PublicChatRoom) this.chatRoom, null);
    } else {
      loadChatHistory(this.chatRoom);
      fetchPresence(this.chatRoom);
    }

    subscribeToChatMessages(this.chatRoom);
  }

  private void showRemoveUserDialog(final User user) {
    AlertDialog dialog = new AlertDialog.Builder(getContext()).setAdapter(
        new SimpleStringAdapter(getContext(),
            new String[]{"Remove User"}),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            removeUserFromRoom(user);
          }
        }).create();
    dialog.show();
  }

  /**
   * On success, the room passed in args[0] replaces chatRoom and a toast confirms it. On failure,
   * the error message is shown as a toast.
   */
  private void removeUserFromRoom(final User user) {
    ChatManager.getInstance().removeUserFromChatRoom(chatRoom, user, new ChatGeneralObserver(true) {
      @Override
      protected void onSuccess(Object... args) {
        chatRoom = (ChatRoom) args[0];
        Toast.makeText(getContext(), "User removed", Toast.LENGTH_SHORT).show();
      }

      @Override
      protected void onFailure(String errorMessage) {
        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * The list position counts the rows above the messages, so extraViewCount is subtracted. For
   * example, position 5 maps to message index 3. A null message is ignored, and returning true
   * consumes the long click.
   */
  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
    AlertDialog dialog = new AlertDialog.Builder(getContext()).setAdapter(
        new SimpleStringAdapter(getContext(),
            new String[]{"Copy"}),
        new DialogInterface.OnClickListener() {
          @SuppressLint("NewApi")
          public void onClick(DialogInterface dialog, int which) {
            ChatMessage chatMessage = chatRoomAdapter.getTextMessage(position - extraViewCount);
            if (chatMessage == null) {
              return;
            }
            ChatMessageContent chatMessageContent = chatMessage.getContent();
            // Below Honeycomb, only the legacy text ClipboardManager exists. Newer versions get a
            // ClipData plain-text clip.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
              ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
              clipboard.setText(chatMessageContent.getText());
            } else {
              android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
              ClipData clip = ClipData.newPlainText("Copied Text", chatMessageContent.getText());
              clipboard.setPrimaryClip(clip);
            }
          }
        }).create();
    dialog.show();

    return true;
  }

  /**
   * Replaces the tooltip text and plays a 400 ms linear fade-in together with a 500 ms overshoot
   * scale from the centre. AnimationSet(false) lets each animation keep its own interpolator.
   */
  private void showToolTip(String message) {
    tooltipView.clear();
    tooltipView.addText(message, GetSocial.getConfiguration().getTextStyle("chat-tooltip.text-style"));
    tooltipView.setVisibility(View.VISIBLE);

    AnimationSet animation = new AnimationSet(false);

    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
    alphaAnimation.setDuration(400);
    alphaAnimation.setInterpolator(new LinearInterpolator());
    animation.addAnimation(alphaAnimation);

    ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    scaleAnimation.setDuration(500);
    scaleAnimation.setInterpolator(new OvershootInterpolator());
    animation.addAnimation(scaleAnimation);

    tooltipView.startAnimation(animation);
  }

  /**
   * The reverse of showToolTip. The view is set to GONE only when the animation ends, so it stays
   * visible while fading out.
   */
  private void hideToolTip() {
    AnimationSet animation = new AnimationSet(false);
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        tooltipView.setVisibility(View.GONE);
      }
    });

    AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
    alphaAnimation.setDuration(400);
    alphaAnimation.setInterpolator(new LinearInterpolator());
    animation.addAnimation(alphaAnimation);

    ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    scaleAnimation.setDuration(500);
    scaleAnimation.setInterpolator(new OvershootInterpolator());
    animation.addAnimation(scaleAnimation);

    tooltipView.startAnimation(animation);
  }

  /**
   * Pull-to-refresh header that loads older messages. point is the 64-unit scaled distance that
   * decides between pulling and releasing.
   */
  class OverscrollView extends LinearLayout implements OverscrollingListView.OnOverscrollListener {

    private int point = scale(64);
    private TextView textView;
    private LoadingIndicator progressBar;

    public OverscrollView(Context context) {
      super(context);
      setOrientation(LinearLayout.VERTICAL);

      setGravity(Gravity.BOTTOM);

      LayoutParams params;

      params = new LayoutParams(LayoutParams.FILL_PARENT, point);

      textView = new TextView(context);
      Utilities.setTextStyle(textView, GetSocial.getConfiguration().getTextStyle("overscroll.text-style"));
      textView.setLayoutParams(params);
      textView.setGravity(Gravity.CENTER);
      addView(textView);

      params = new LayoutParams(LayoutParams.FILL_PARENT, point);
      progressBar = new LoadingIndicator(getContext());
      progressBar.setLayoutParams(params);
      progressBar.setPadding(scale(8), scale(8), scale(8), scale(8));
      progressBar.setVisibility(GONE);
      addView(progressBar);
    }

    /**
     * Below point the text asks the user to pull, and at or beyond point it asks the user to
     * release.
     */
    @Override
    public void onVisiblePixelsChanged(int visiblePixels) {
      textView.setVisibility(VISIBLE);
      progressBar.setVisibility(GONE);

      if (visiblePixels < point) {
        textView.setText(Localisation.getLanguageStrings().PullDownToRefresh);
      } else {
        textView.setText(Localisation.getLanguageStrings().ReleaseToRefresh);
      }
    }

    /**
     * The return value is how many pixels stay revealed, and 0 cancels. Too short a pull, or an
     * empty or missing adapter, returns 0. Otherwise it fetches 20 messages before the first one
     * and returns point while the request runs.
     */
    @Override
    public int onReleasedAt(int visiblePixels, final OverscrollingListView.OnOverscrollActionDoneListener listener) {
      if (visiblePixels < point) {
        return 0;
      }

      if (chatRoomAdapter != null && chatRoomAdapter.getMessages().size() > 0) {
        textView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        ChatMessage firstMessage = chatRoomAdapter.getMessages().get(0);
        chatRoom.getMessagesBeforeChatMessage(firstMessage, HISTORY_MSG_PER_PAGE, new OperationCallback<List<ChatMessage>>() {
          @Override
          public void onSuccess(List<ChatMessage> chatMessages) {
            int newSize = chatMessages.size();
            // Appends the current messages to the fetched list, so the list becomes older messages
            // followed by existing ones. This changes the list handed to the callback.
            chatMessages.addAll(chatRoomAdapter.getMessages());

            chatRoomAdapter.setMessages(chatMessages);
            chatRoomAdapter.notifyDataSetChanged();

            progressBar.setVisibility(View.GONE);
            // Keeps the reading position steady. After 20 older messages, row 20 + 2 = 22 is
            // placed point + 16 scaled pixels from the top.
            overscrollingListView.setSelectionFromTop(newSize + extraViewCount, OverscrollView.this.point + scale(16));
            // The done listener is posted so it runs after the list has laid out with its new
            // selection.
            overscrollingListView.post(new Runnable() {
              @Override
              public void run() {
                listener.onOverscrollActionDone();
              }
            });
          }

          @Override
          public void onFailure(Exception exception) {
            progressBar.setVisibility(View.GONE);
            listener.onOverscrollActionDone();
          }
        });
      } else {
        return 0;
      }

      return point;
    }
  }


  /**
   * Builds a weighted frame holding the tooltip, the no-connection placeholder and the list, then
   * adds the input bar as a separate static view below the frame.
   */
  private void buildView(Context context) {
    LinearLayout.LayoutParams params;
    FrameLayout.LayoutParams layoutParams;

    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1);
    FrameLayout frame = new FrameLayout(context);
    frame.setLayoutParams(params);

    addStaticView(frame);

    // The tooltip box is 213 by 85 scaled units, centred at the bottom of the frame with a 10-unit
    // margin.
    layoutParams = new FrameLayout.LayoutParams(scale(213), scale(85), Gravity.BOTTOM | Gravity.CENTER);
    layoutParams.bottomMargin = scale(10);
    tooltipView = new MultiTextView(context);
    tooltipView.setLayoutParams(layoutParams);
    tooltipView.setPadding(scale(10), 0, scale(10), scale(10));
    tooltipView.setMaxLines(3);
    tooltipView.setGravity(Gravity.CENTER);
    tooltipView.setVisibility(View.GONE);
    CompatibilityManager.viewSetBackground(tooltipView, GetSocial.getConfiguration().getDrawable("chat-tooltip.bg-image"));

    frame.addView(tooltipView);

    noConnectionView = new EmptyView(getContext());
    noConnectionView.setEmptyImage(GetSocial.getConfiguration().getBitmap("no-network-placeholder.bg-image"));
    noConnectionView.setEmptyTitle(Localisation.getLanguageStrings().ConnectionLostTitle);
    noConnectionView.setEmptyText(Localisation.getLanguageStrings().ConnectionLostMessage);
    noConnectionView.setVisibility(View.GONE);

    frame.addView(noConnectionView);

    layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
    overscrollingListView = new OverscrollingListView(context, new OverscrollView(context), null);
    overscrollingListView.setLayoutParams(layoutParams);
    // Stacking from the bottom keeps the newest message at the bottom. Normal transcript mode
    // scrolls to new items only when the last row is already visible.
    overscrollingListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
    overscrollingListView.setStackFromBottom(true);
    overscrollingListView.setDivider(null);
    overscrollingListView.setOnItemLongClickListener(this);
    overscrollingListView.setCacheColorHint(Color.TRANSPARENT);
    frame.addView(overscrollingListView);

    // A 16-unit spacer header. The same 16 units are the top offset used by loadChatHistory when
    // it positions the list.
    AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(0, scale(16));
    View header = new View(context);
    header.setLayoutParams(headerParams);
    overscrollingListView.addHeaderView(header);

    chatStatusRow = new ChatStatusRow(context);
    // A non-selectable footer that shows the other side's typing status.
    overscrollingListView.addFooterView(chatStatusRow, null, false);

    // Trims the text and ignores blank input or a missing room. When an action listener is
    // registered, it must approve the send first; otherwise the text is sent at once.
    input = new Input(getContext(), Localisation.getLanguageStrings().ChatInputFieldPlaceholder, new Input.OnSubmitListener() {
      @Override
      public void onSubmit(Input sender, String value) {
        String textStr = input.getText().trim();

        if (chatRoom == null || textStr.length() <= 0) {
          return;
        }

        Session session = Session.getInstance();
        session.get(Session.Entity.Type.USER).getResource();

        final ChatMessageContent textContent = ChatMessageContent.createWithText(textStr);

        final GetSocial.Action action = chatRoom instanceof PublicChatRoom ? GetSocial.Action.SEND_PUBLIC_CHAT_MESSAGE : GetSocial.Action.SEND_PRIVATE_CHAT_MESSAGE;

        if (GetSocial.getInstance().getOnActionPerformListener() != null) {
          final String userId = GetSocial.getInstance().getCurrentUser().getGuid();
          GetSocial.OnActionPerformListener onActionPerformListener = GetSocial.getInstance().getOnActionPerformListener();

          onActionPerformListener.onActionPerform(action, new GetSocial.OnActionPerformListener.ActionFinalizer() {
            @Override
            public void finalize(boolean shouldPerform) {
              if (shouldPerform) {
                String currentUser = GetSocial.getInstance().getCurrentUser().getGuid();
                // userId was captured before asking the listener. A different current user after
                // approval routes the send through reconnectAndSendText.
                if (userId.equals(currentUser)) {
                  doSendText(textContent);
                } else {
                  reconnectAndSendText(textContent);
                }
              }
            }
          });
        } else {
          doSendText(textContent);
        }
      }

      // Every text change sends a TYPING status, and its result is ignored.
      @Override
      public void onTextChanged() {
        Session session = Session.getInstance();
        session.get(Session.Entity.Type.USER).getResource();

        chatRoom.setTypingStatus(TypingStatus.TYPING, new OperationVoidCallback() {
          @Override
          public void onSuccess() {

          }

          @Override
          public void onFailure(Exception exception) {

          }
        });
      }
    });
    // Stays hidden until handleChatRoom runs, and accepts at most 1000 characters.
    input.setVisibility(View.GONE);
    input.setContentDescription("Post Text Field");
    input.setKeepKeyBoardOpen(true);
    input.setLimit(1000);
    input.showTopDivider();
    input.setBackgroundConfiguration(GetSocial.getConfiguration(), "chat-input-bar.bg-color");
    addStaticView(input);

  }

  /**
   * Only a public room re-subscribes and then sends. For a private room this method sends nothing,
   * and a subscribe failure is only logged.
   */
  private void reconnectAndSendText(final ChatMessageContent chatMessageTextContent) {
    if (chatRoom instanceof PublicChatRoom) {
      subscribeForRoom((PublicChatRoom) chatRoom, new SubscribeChatRoomListener() {
        @Override
        public void onSuccess() {
          doSendText(chatMessageTextContent);
        }

        @Override
        public void onFailure(String message) {
          Log.e(message);
        }
      });
    }
  }

  /**
   * The input is cleared after both success and failure. Success also hides the tooltip if it is
   * showing.
   */
  private void doSendText(ChatMessageContent chatMessageContent) {
    OperationVoidCallback callback = new OperationVoidCallback() {
      @Override
      public void onSuccess() {
        if (tooltipView.getVisibility() == View.VISIBLE) {
          hideToolTip();
        }
        input.clear();
      }

      @Override
      public void onFailure(Exception exception) {
        input.clear();
      }
    };

    chatRoom.sendMessage(chatMessageContent, callback);
  }

  /**
   * Returns null for a null presence or any value other than ONLINE and OFFLINE.
   */
  private Bitmap getPresenceBitmap(PresenceType presence) {
    if (presence != null) {
      switch (presence) {
        case ONLINE:
          return GetSocial.getConfiguration().getBitmap("presence-online.bg-image");
        case OFFLINE:
          return GetSocial.getConfiguration().getBitmap("presence-offline.bg-image");
        default:
          break;
      }
    }

    return null;
  }

  interface SubscribeChatRoomListener {
    void onSuccess();
    void onFailure(String message);
  }

  /**
   * Returns without calling the listener while a history load or subscribe is in flight, or while
   * disconnected. The flag is set before the async subscribe, so a second call during it also
   * returns early.
   */
  private void subscribeForRoom(final PublicChatRoom cr, final SubscribeChatRoomListener subscribeChatRoomListener) {
    if (loadingChatHistory || subscribingRoom || !GSWAMPClient.getInstance().isConnected()) {
      return;
    }

    subscribingRoom = true;

    updateView();

    if (!cr.isSubscribed()) {

      cr.subscribe(new OperationVoidCallback() {

        @Override
        public void onSuccess() {
          handler.removeCallbacks(userCouldNotConnectRunnable);

          // The flag must be cleared before loadChatHistory, which otherwise would return early
          // without loading.
          subscribingRoom = false;

          loadChatHistory(cr);
          if (subscribeChatRoomListener != null) {
            subscribeChatRoomListener.onSuccess();
          }
        }

        @Override
        public void onFailure(Exception exception) {
          setLoading(false);
          subscribingRoom = false;
          if (subscribeChatRoomListener != null) {
            subscribeChatRoomListener.onFailure(exception.getMessage());
          }
        }
      });
    } else {
      //we are already subscribed
      subscribingRoom = false;
      loadChatHistory(cr);

      if (subscribeChatRoomListener != null) {
        subscribeChatRoomListener.onSuccess();
      }
    }
  }

  /**
   * Only private rooms are handled. Presence is requested for the other participant's guid and
   * read as an int under that guid; a null result or a failure both mean offline.
   */
  private void fetchPresence(ChatRoom chatRoom) {
    if (chatRoom instanceof PrivateChatRoom) {
      final PrivateChatRoom privateChatRoom = (PrivateChatRoom) chatRoom;
      final String guid = privateChatRoom.getOtherParticipant().getGuid();

      ArrayList<String> guids = new ArrayList<>();
      guids.add(guid);
      ChatManager.getInstance().fetchPresence(guids, new ChatGeneralObserver(true) {
        @Override
        protected void onSuccess(Object... args) {
          JsonObject object = (JsonObject) args[0];
          if (!GsonHelper.isNull(object)) {
            int status = object.get(guid).getAsInt();
            presence = PresenceType.fromInt(status);
          } else {
            presence = PresenceType.OFFLINE;
          }
          refreshTitleBadge();
        }

        @Override
        protected void onFailure(String errorMessage) {
          presence = PresenceType.OFFLINE;
          refreshTitleBadge();
        }
      });
    }
  }

  private void refreshTitleBadge() {
    if (chatRoom instanceof PrivateChatRoom) {
      setTitleBadge(getPresenceBitmap(presence));
    }
  }

  /**
   * Skipped while either flag is set. A null anchor fetches the latest 20 messages. An empty
   * result shows the new-chat tooltip. Otherwise the adapter's messages are replaced, and row
   * count + extraViewCount (20 + 2 = 22) is selected 16 units from the top. The room is then
   * marked read.
   */
  private void loadChatHistory(ChatRoom cr) {
    if (loadingChatHistory || subscribingRoom) {
      return;
    }

    loadingChatHistory = true;
    chatRoomAdapter.notifyDataSetChanged();

    updateView();

    cr.getMessagesBeforeChatMessage(null, HISTORY_MSG_PER_PAGE, new OperationCallback<List<ChatMessage>>() {

      @Override
      public void onSuccess(List<ChatMessage> chatMessages) {
        if (chatMessages.size() == 0) {
          setLoading(false);
          loadingChatHistory = false;
          showToolTip(Localisation.getLanguageStrings().NewChatToolTip);
          updateView();
          return;
        }

        chatRoomAdapter.setMessages(chatMessages);
        hideToolTip();
        updateView();
        overscrollingListView.setSelectionFromTop(chatMessages.size() + extraViewCount, scale(16));

        setLoading(false);
        loadingChatHistory = false;
        markRoomAsRead(chatRoom);
      }

      @Override
      public void onFailure(Exception exception) {
        setLoading(false);
        loadingChatHistory = false;
      }
    });
  }

  /**
   * Marks the room read on the server. Either outcome is only logged.
   */
  private void markRoomAsRead(final ChatRoom cr) {
    ChatManager.getInstance().markChatRoomAsRead(cr, new ChatGeneralObserver(true) {
      @Override
      protected void onSuccess(Object... args) {
        Log.v("Room marked as read - " + cr.getRoomId());
      }

      @Override
      protected void onFailure(String errorMessage) {
        Log.e(errorMessage);
      }
    });
  }

}
