/*
 * A screen that lists the current user's private chat rooms above a bottom button that either
 * starts a chat or invites friends. onResume registers a room-message listener and requests the
 * private rooms. The loaded rooms, and rooms that get new private messages, go into the adapter,
 * and after each such update presence is fetched for every room's other participant. updateView
 * runs on data changes and on every change of the socket connection state. On the main thread it
 * switches between the list, a no-chats placeholder and a no-connection placeholder, and rebuilds
 * the bottom divider and button. onPause removes the listener, and onDestroy ends the connection
 * subscription made in the constructor.
 */
package im.getsocial.sdk.chat.UI.content;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.airx.Subscription;
import im.getsocial.airx.functions.Action1;
import im.getsocial.sdk.chat.ChatAdapter;
import im.getsocial.sdk.chat.ChatManager;
import im.getsocial.sdk.chat.ChatMessage;
import im.getsocial.sdk.chat.ChatRoom;
import im.getsocial.sdk.chat.GetSocialChat;
import im.getsocial.sdk.chat.PrivateChatRoom;
import im.getsocial.sdk.chat.PublicChatRoom;
import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.components.AssetButton;
import im.getsocial.sdk.core.UI.components.EmptyView;
import im.getsocial.sdk.core.UI.components.OverscrollingListView;
import im.getsocial.sdk.core.UI.content.CoreEntityList;
import im.getsocial.sdk.core.callback.OperationCallback;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.operations.GetCoreEntityList;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;
import im.getsocial.sdk.core.resources.PresenceType;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.Log;
import im.getsocial.sdk.core.util.SimpleStringAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatList extends ContentView {
  private static final String TAG = ChatList.class.getSimpleName();

  /**
   * removeButton finds the attached button by this tag, whichever of the two kinds it is.
   */
  private final String ASSET_BUTTON_TAG = "ASSET_BUTTON_TAG";

  private AssetButton assetButton;
  private LinearLayout linearLayout;
  private FrameLayout frameLayout;
  private OverscrollingListView listView;
  /**
   * Holds the rooms and the presence map. refreshData, updateRoom and fetchAndSetPresence write to
   * it, and updateView reads isEmpty from it.
   */
  private ChatAdapter chatAdapter = new ChatAdapter();

  private EmptyView noChatsView, noConnectionView;
  private View dividerView;

  /**
   * Bound to the main looper so that updateView can be called from network and subscription
   * callbacks and still touch views on the UI thread.
   */
  private Handler handler = new Handler(Looper.getMainLooper());

  /**
   * True while a getPrivateRooms request is pending. It keeps the no-chats placeholder hidden
   * while the adapter is empty only because rooms have not arrived yet.
   */
  private boolean loadingRooms;
  private Subscription connectionSubscription;

  public ChatList(Context context) {
    super(context);

    setTitle(Localisation.getLanguageStrings().ChatListTitle);

    buildView();
    listView.setAdapter(chatAdapter);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        next(Chat.constructForDialog(getContext(), chatAdapter.getItem(position)));
      }
    });

    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // A one-entry menu. The click handler compares the chosen label with the same localised
        // string, so only that entry triggers muting.
        final String[] items = {Localisation.getLanguageStrings().ChatListBlockUser};
        AlertDialog dialog = new AlertDialog.Builder(ChatList.this.getContext())
            .setAdapter(new SimpleStringAdapter(ChatList.this.getContext(), items), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                if (items[which].equals(Localisation.getLanguageStrings().ChatListBlockUser)) {
                  final ChatRoom chatRoom = chatAdapter.getItem(position);
                  // Muting the room only logs on success. The room stays in the adapter until the
                  // list is next reloaded or changed.
                  ChatManager.getInstance().muteRoom(chatRoom, new ChatGeneralObserver(true) {
                    @Override
                    protected void onSuccess(Object... args) {
                      processMuteChatroomSuccess(chatRoom);
                    }

                    @Override
                    protected void onFailure(String errorMessage) {
                      Log.e(TAG, errorMessage);
                    }
                  });

                }
              }
            }).setCancelable(true).create();
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
        // Returning true consumes the long press, so the item click that opens the chat does not
        // also fire.
        return true;
      }
    });

    // Every connection state change re-runs updateView. The subscription is kept so that onDestroy
    // can end it.
    connectionSubscription = GSWAMPClient.getInstance().getConnectionState().subscribe(new Action1<GSWAMPClient.ConnectionState>() {
      public void call(GSWAMPClient.ConnectionState connectionState) {
        updateView();
      }
    });

    // The loading state is cleared once rooms load or fail, or when updateView finds no
    // connection.
    setLoading(true);

  }

  private void processMuteChatroomSuccess(ChatRoom chatRoom) {
    Log.i(TAG, chatRoom.getRoomId() + " muted");
  }

  /**
   * Set by onResume and cleared by onPause; the bottom buttons ignore clicks while it is false.
   */
  private boolean active;
  private GetSocialChat.RoomMessageListener roomMessageListener;

  private void subscribeForChatNotifications() {
    // Public room messages are ignored. A private message moves its room to the top of the list
    // through updateRoom.
    roomMessageListener = new GetSocialChat.RoomMessageListener() {
      public void onPublicRoomMessage(PublicChatRoom chatRoom, ChatMessage chatMessage) {}

      public void onPrivateRoomMessage(PrivateChatRoom chatRoom, ChatMessage chatMessage) {
        updateRoom(chatRoom);
      }
    };

    GetSocialChat.getInstance().addRoomMessageListener(roomMessageListener);
    // Set before the request starts, so an updateView that runs in between does not show the empty
    // placeholder.
    loadingRooms = true;
    GetSocialChat.getInstance().getPrivateRooms(new OperationCallback<List<PrivateChatRoom>>() {
      @Override
      public void onSuccess(List<PrivateChatRoom> data) {
        loadingRooms = false;
        refreshData(data);
      }

      @Override
      public void onFailure(Exception exception) {
        loadingRooms = false;
        updateView();
        setLoading(false);
      }
    });
  }

  /**
   * Replaces the adapter's rooms with the loaded list, refreshes the views, ends loading and then
   * requests presence for the new rooms.
   */
  private void refreshData(List<PrivateChatRoom> rooms) {
    chatAdapter.setChatRooms(rooms);
    chatAdapter.notifyDataSetChanged();
    updateView();
    setLoading(false);
    fetchAndSetPresence(rooms);
  }

  /**
   * Removes every entry that has the same room id, then inserts the updated room at index 0: with
   * [A, B, C] and a message in B, the result is [B, A, C]. The loop walks a copy so that removing
   * from the adapter's list does not break the iteration. The edited list is set back on the
   * adapter, and presence is fetched again for the whole list.
   */
  private void updateRoom(PrivateChatRoom room) {
    List<PrivateChatRoom> privateChatRooms = chatAdapter.getChatRooms();

    List<PrivateChatRoom> copy = new ArrayList<PrivateChatRoom>(privateChatRooms);
    for (PrivateChatRoom oldRoom : copy) {
      if (oldRoom.getRoomId().equals(room.getRoomId())) {
        privateChatRooms.remove(oldRoom);
      }
    }
    privateChatRooms.add(0, room);

    chatAdapter.setChatRooms(privateChatRooms);
    chatAdapter.notifyDataSetChanged();
    updateView();
    setLoading(false);

    fetchAndSetPresence(privateChatRooms);
  }

  /**
   * Collects each room's other participant guid, one per room. With no rooms, the method returns
   * before making any network call.
   */
  private void fetchAndSetPresence(List<PrivateChatRoom> chatRooms) {
    List<String> guids = new ArrayList<String>();
    for (PrivateChatRoom chatRoom : chatRooms) {
      guids.add(chatRoom.getOtherParticipant().getGuid());
    }

    if (guids.size() == 0) {
      return;
    }

    ChatManager.getInstance().fetchPresence(guids, new ChatGeneralObserver(true) {
      @Override
      protected void onSuccess(Object... args) {
        JsonObject data;
        // The first callback argument is expected to be a JsonObject that maps each guid to an
        // integer presence code. Each code goes through PresenceType.fromInt, and the whole map
        // replaces the adapter's presences. A null argument is only logged.
        if ((data = (JsonObject) args[0]) != null) {
          Map<String, PresenceType> presences = new HashMap<String, PresenceType>();

          for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
            presences.put(entry.getKey(), PresenceType.fromInt(entry.getValue().getAsInt()));
          }

          chatAdapter.setPresences(presences);
          updateView();
        } else {
          Log.e(TAG, "Could not fetch presence");
        }
      }

      @Override
      protected void onFailure(String errorMessage) {
        Log.e(TAG, errorMessage);
      }
    });
  }

  @Override
  public int getSourceIdentifier() {
    return 2;
  }

  @Override
  public void onResume() {
    active = true;
    subscribeForChatNotifications();
  }

  @Override
  public void onPause() {
    active = false;
    // The null check covers an onPause that comes before any onResume has created the listener.
    if (roomMessageListener != null) {
      GetSocialChat.getInstance().removeRoomMessageListener(roomMessageListener);
    }
  }

  @Override
  public void onDestroy() {
    // Created in the constructor, so it is set whenever onDestroy runs.
    connectionSubscription.unsubscribe();
    super.onDestroy();
  }

  /**
   * Posted to the main thread. When connected, the list is shown, and the no-chats placeholder
   * appears only if the adapter is empty and no load is pending. When disconnected, loading is
   * stopped, the button is removed and only the no-connection placeholder is shown.
   */
  public void updateView() {
    handler.post(new Runnable() {
      public void run() {
        if (GSWAMPClient.getInstance().isConnected()) {
          refreshButton(true);
          noConnectionView.setVisibility(View.GONE);
          noChatsView.setVisibility(chatAdapter.isEmpty() && !loadingRooms ? View.VISIBLE : View.GONE);
          listView.setVisibility(View.VISIBLE);
        } else {
          setLoading(false);
          refreshButton(false);
          noConnectionView.setVisibility(View.VISIBLE);
          noChatsView.setVisibility(View.GONE);
          listView.setVisibility(View.GONE);

        }
      }
    });
  }

  /**
   * Always removes the tagged button first. Only when connected does it rebuild the divider and
   * the button and give both placeholders a bottom padding equal to the button's scaled 68 height,
   * keeping their content clear of the button row.
   */
  private void refreshButton(boolean isConnected) {
    removeButton();
    if (isConnected) {
      // Casts the session's user resource to InternalUser to read its relationship summary.
      InternalUser me = (InternalUser) Session.getInstance().get(Session.Entity.Type.USER).getResource();

      LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
          GetSocial.getConfiguration().getDimension("divider.height"));
      // Removing the previous divider first keeps repeated calls from stacking dividers in the
      // layout.
      if (dividerView != null) {
        linearLayout.removeView(dividerView);
      }
      dividerView = new View(getContext());
      dividerView.setLayoutParams(dividerParams);
      dividerView.setBackgroundColor(GetSocial.getConfiguration().getColor("divider.bg-color"));
      linearLayout.addView(dividerView);

      if (assetButton != null) {
        linearLayout.removeView(assetButton);
      }
      // A missing summary counts as following nobody. Users who follow at least one person get the
      // start-chat button; everyone else gets the invite button.
      if (me.getRelationshipsSummary() != null && me.getRelationshipsSummary().getNumberOfFollowed() != 0) {
        assetButton = getStartChatButton();
      } else {
        assetButton = getSmartInviteButton();
      }
      linearLayout.addView(assetButton);

      noChatsView.setPadding(0, 0, 0, scale(68));
      noConnectionView.setPadding(0, 0, 0, scale(68));
    }
  }

  private AssetButton getSmartInviteButton() {
    AssetButton invite = createButton(Localisation.getLanguageStrings().InviteFriends,
        "invite-friends-button.bg-image-normal",
        "invite-friends-button.bg-image-normal-insets",
        "invite-friends-button.bg-image-pressed",
        "invite-friends-button.bg-image-pressed-insets",
        "invite-friends-button.text-style",
        "invite-friends-button.text-y-offset-normal",
        "invite-friends-button.text-y-offset-pressed",
        "invite-friends-button.bar-color");
    invite.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clicks are ignored while the screen is paused.
        if(active) {
          GetSocial.getInstance().onInviteButtonClickListenerIntent(PluginUtils.Source.ChatRoomList);
        }
      }
    });
    return invite;
  }

  private AssetButton getStartChatButton() {
    AssetButton startChat = createButton(Localisation.getLanguageStrings().ProfileSendChatMessageButton,
        "start-chat-button.bg-image-normal",
        "start-chat-button.bg-image-normal-insets",
        "start-chat-button.bg-image-pressed",
        "start-chat-button.bg-image-pressed-insets",
        "start-chat-button.text-style",
        "start-chat-button.text-y-offset-normal",
        "start-chat-button.text-y-offset-pressed",
        "start-chat-button.bar-color");
    startChat.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(active) {
          // Opens the list of users that the current user follows. Picking one opens a chat with
          // that user's guid, an entity with a null guid is ignored, and cancelling does nothing.
          CoreEntityList coreEntityList = new CoreEntityList(getContext());
          coreEntityList.setGuid(Session.getInstance().get(Session.Entity.Type.USER).getGuid());
          coreEntityList.setListType(GetCoreEntityList.EntityListType.FOLLOWING, false);
          coreEntityList.setTitle(Localisation.getLanguageStrings().ProfileSendChatMessageButton);
          coreEntityList.setOnCoreEntitySelectedListener(new CoreEntityList.OnCoreEntitySelectedListener() {
            @Override
            public void onCoreEntitySelected(CoreEntity coreEntity) {
              String guid;
              if ((guid = coreEntity.getGuid()) != null) {
                next(Chat.constructWithUserId(getContext(), guid));
              }
            }

            @Override
            public void onCancel() {
            }
          });
          next(coreEntityList);
        }
      }
    });

    return startChat;
  }

  private AssetButton createButton(String title, String bgImageNormalProperty, String bgImageNormalInsetsProperty, String
      bgImagePressedProperty, String bgImagePressedInsetsProperty, String textStyleProperty, String textYOffsetNormalProperty,
                                   String textYOffsetPressedProperty, String colorProperty) {
    // Full width with a scaled height of 68, the same value used for the placeholders' bottom
    // padding.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, scale(68));

    AssetButton button = new AssetButton(getContext(), bgImageNormalProperty, bgImageNormalInsetsProperty, bgImagePressedProperty,
        bgImagePressedInsetsProperty);
    button.setTextStyle(GetSocial.getConfiguration().getTextStyle(textStyleProperty));
    button.setTextYOffsets(GetSocial.getConfiguration().getDimension(textYOffsetNormalProperty),
        GetSocial.getConfiguration().getDimension(textYOffsetPressedProperty));
    button.setBackgroundColor(GetSocial.getConfiguration().getColor(colorProperty));
    button.setLayoutParams(params);
    button.setPadding(scale(10), scale(10), scale(10), scale(10));
    button.setText(title);
    // The tag lets removeButton find this button later without relying on the assetButton field.
    button.setTag(ASSET_BUTTON_TAG);
    return button;
  }

  private void removeButton() {
    AssetButton button = linearLayout.findViewWithTag(ASSET_BUTTON_TAG);
    if (button != null) {
      linearLayout.removeView(button);
    }
  }

  /**
   * The frame stacks both placeholders, which start hidden, under a vertical linear layout. The
   * list is added to that layout first, so the divider and button that refreshButton appends later
   * sit below it.
   */
  private void buildView() {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);

    // Main holder
    frameLayout = new FrameLayout(getContext());
    frameLayout.setLayoutParams(params);

    addStaticView(frameLayout);

    noChatsView = new EmptyView(getContext());
    noChatsView.setEmptyImage(GetSocial.getConfiguration().getBitmap("no-chat-messages-placeholder.bg-image"));
    noChatsView.setEmptyTitle(Localisation.getLanguageStrings().ChatListPlaceholderTitle);
    noChatsView.setEmptyText(Localisation.getLanguageStrings().ChatListPlaceholderMessage);
    noChatsView.setVisibility(View.GONE);
    frameLayout.addView(noChatsView);

    noConnectionView = new EmptyView(getContext());
    noConnectionView.setEmptyImage(GetSocial.getConfiguration().getBitmap("no-network-placeholder.bg-image"));
    noConnectionView.setEmptyTitle(Localisation.getLanguageStrings().ConnectionLostTitle);
    noConnectionView.setEmptyText(Localisation.getLanguageStrings().ConnectionLostMessage);
    noConnectionView.setVisibility(View.GONE);
    frameLayout.addView(noConnectionView);

    linearLayout = new LinearLayout(getContext());
    linearLayout.setOrientation(LinearLayout.VERTICAL);
    frameLayout.addView(linearLayout);

    listView = new OverscrollingListView(getContext(), null, null);
    // A zero height with weight 1 lets the list take all the vertical space that the divider and
    // button leave free.
    params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
    listView.setLayoutParams(params);
    listView.setCacheColorHint(Color.TRANSPARENT);
    listView.setDividerHeight(0);
    linearLayout.addView(listView);
  }

}
