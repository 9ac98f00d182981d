/*
 * Tests the one-to-one chat against the test server and the chat library running under
 * Robolectric. Each test signs accounts in through TestServer, opens ChatActivity for a partner,
 * sends by filling the reply field and clicking send, and then checks list rows, the stored
 * conversation, the main screen's badge, its chat list page and notifications. When a test changes
 * accounts it calls EMChatManager.logout before the next sign-in, so what one account sent is read
 * by the other only after it signs in. The local idle mixes looper time with real sleeps because
 * sending, uploads and incoming messages finish on other threads.
 */
package com.valbelix.xueba.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.graphics.Bitmap;
import android.net.Uri;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.Steps;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.adapter.ChatListAdapter;
import com.valbelix.xueba.config.AccountManager;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.valbelix.xueba.db.SessionDao;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.service.UpdateDataService;
import com.valbelix.xueba.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private Application app;
    /**
     * Address prefix returned by TestServer.start; tearDown stops it, and the image test expects
     * uploaded URLs to begin with it.
     */
    private String server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.start(app);
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    /**
     * Signs in through the server and returns the account the app now holds; tests sign in the
     * partner first only to learn its uid and hxId, then switch to the acting account.
     */
    private User signIn(String platformUid) {
        TestServer.login(app, "weibo", platformUid);
        return AccountManager.getInstance(app).getUser();
    }

    private static void idle() {
        // Twenty rounds of 100 ms of looper time and 10 ms of real sleep give 2 s of posted work
        // and about 200 ms of wall time, so results posted from background threads in one round
        // run in the next. An interrupt is flagged again instead of being lost.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Opens the chat with a user as the user's detail screen does (ChatActivity.start with the uid). */
    private ActivityController<ChatActivity> openChat(String uid) {
        // The partner's uid goes in extra_uid; the controller is returned so tests can pause, stop
        // and destroy the screen and later reopen a fresh one.
        Intent intent = new Intent(app, ChatActivity.class).putExtra("extra_uid", uid);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static String lastRowText(ChatActivity chat) {
        ListView list = (ListView) chat.findViewById(R.id.listview);
        // The last laid-out child is the newest row while the list shows its end.
        View row = list.getChildAt(list.getChildCount() - 1);
        return ((TextView) row.findViewById(R.id.item_chat_txt_content)).getText().toString();
    }

    private static void send(ChatActivity chat, String text) {
        ((TextView) chat.findViewById(R.id.item_comment_reply_content)).setText(text);
        // The text is set first, then send is clicked, then idle lets the send finish and the row
        // update.
        chat.findViewById(R.id.item_comment_reply_send).performClick();
        idle();
    }

    /** Does the system's part for the partner info sync the chat receiver asked for: runs the service. */
    private void runPartnerInfoUpdate() {
        // Drains the queue of started services, dropping any other service, until it reaches the
        // partner-update action. That service is created and given one start command, and the wait
        // ends once it has stopped itself.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null;
                started = shadowOf(app).getNextStartedService()) {
            if ("com.valbelix.xueba.action.UPDATE_EASEMOB_USER".equals(started.getAction())) {
                UpdateDataService service = Robolectric.buildService(UpdateDataService.class, started)
                        .create().startCommand(0, 1).get();
                assertTrue(TestServer.until(() -> shadowOf(service).isStoppedBySelf()));
                idle();
                return;
            }
        }
        // Reaching the end of the queue without that action fails the test.
        fail("no partner info update was started");
    }

    /** The list of the chat list page (FragmentChatList) under a view. */
    private static ListView chatList(View view) {
        // Depth-first search for the first ListView whose adapter is a ChatListAdapter. The
        // adapter is unwrapped when the list has headers or footers, and any other list returns
        // null so the search goes on through its siblings.
        if (view instanceof ListView) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            if (adapter instanceof HeaderViewListAdapter) {
                adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            }
            return adapter instanceof ChatListAdapter ? (ListView) view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = chatList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aSentTextIsShownAsSentAndIsInTheConversationWhenTheChatIsReopened() {
        // 9002 signs in only to learn its uid; every send is made as 9001.
        String partner = signIn("9002").uid;
        signIn("9001");

        ActivityController<ChatActivity> controller = openChat(partner);
        ChatActivity chat = controller.get();
        send(chat, "明天一起自习");

        assertEquals("明天一起自习", lastRowText(chat));
        ListView list = (ListView) chat.findViewById(R.id.listview);
        View row = list.getChildAt(list.getChildCount() - 1);
        // The send spinner and the failed marker are both hidden once the message has been sent.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.item_chat_progress).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.item_chat_failed).getVisibility());
        // The reply field is cleared after a send.
        assertEquals("", ((TextView) chat.findViewById(R.id.item_comment_reply_content)).getText().toString());
        // The screen is destroyed and a new one opened, so the row must come from the stored
        // conversation and not from the old list.
        controller.pause().stop().destroy();

        ChatActivity again = openChat(partner).get();
        assertEquals("明天一起自习", lastRowText(again));
    }

    @Test
    public void aSentMessageOfAKindThisVersionDoesNotKnowIsShownAsUnknown() {
        User partner = signIn("9002");
        signIn("9001");
        ActivityController<ChatActivity> controller = openChat(partner.uid);
        // A text message with the "type" attribute set to 2 is added straight to the open
        // conversation; after reopening, its row must read 未知类型的消息 instead of its body.
        EMMessage newer = EMMessage.createSendMessage(EMMessage.Type.TXT);
        newer.addBody(new TextMessageBody("[新版本消息]"));
        newer.setReceipt(partner.hxId);
        newer.setAttribute("type", 2);
        controller.get().conversation.addMessage(newer);
        controller.pause().stop().destroy();

        ChatActivity again = openChat(partner.uid).get();
        assertEquals("未知类型的消息", lastRowText(again));
    }

    @Test
    public void theEmotionButtonOpensThePanelWhoseCellTypesItsCodeIntoTheTextSent() {
        String partner = signIn("9002").uid;
        signIn("9001");
        ChatActivity chat = openChat(partner).get();
        EditText input = (EditText) chat.findViewById(R.id.item_comment_reply_content);
        input.setText("老师好");
        // The cursor is at the end, so the face code is appended after 老师好.
        input.setSelection(input.length());

        chat.findViewById(R.id.item_comment_reply_emotion).performClick();
        idle();
        assertEquals(View.VISIBLE, chat.emotionPicker.getVisibility());
        // Steps.find locates the grid in the picker; the first cell of the grid's first view,
        // built straight from the adapter, types [ok].
        GridView grid = Steps.find(chat.emotionPicker, GridView.class);
        ((ViewGroup) grid.getAdapter().getView(0, null, grid)).getChildAt(0).performClick();
        assertEquals("老师好[ok]", input.getText().toString());

        chat.findViewById(R.id.item_comment_reply_send).performClick();
        idle();
        // The sent body is the typed text with the face code left as it is.
        assertEquals("老师好[ok]", ((TextMessageBody) chat.conversation.getLastMessage().getBody()).getMessage());
    }

    @Test
    public void aBlankTextIsNotSentAndAChatWithOneselfIsRefused() {
        String partner = signIn("9002").uid;
        User me = signIn("9001");
        ChatActivity chat = openChat(partner).get();

        // Only spaces: nothing is added to the conversation.
        send(chat, "   ");
        assertEquals(0, chat.conversation.getMsgCount());

        // A chat with one's own hxId starts no screen and only shows a toast.
        ChatActivity.start(chat, me.hxId, null, null);
        assertNull(shadowOf(chat).getNextStartedActivity());
        assertEquals("不能和自己聊天", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPickedImageIsUploadedToTheServerFirstThenSent() throws Exception {
        String partner = signIn("9002").uid;
        signIn("9001");
        // A 40 by 30 PNG in the cache directory plays the file the picker hands back.
        File picture = new File(app.getCacheDir(), "notes.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ChatActivity chat = openChat(partner).get();
        // onImagePicked is called directly, as a picker result would be; the wait ends when the
        // last message's status is SUCCESS.
        chat.onImagePicked(Uri.fromFile(picture));
        TestServer.until(() -> chat.conversation.getLastMessage() != null
                && chat.conversation.getLastMessage().status == EMMessage.Status.SUCCESS);
        idle();

        EMMessage sent = chat.conversation.getLastMessage();
        assertEquals(EMMessage.Status.SUCCESS, sent.status);
        // The url attribute must start with the test server's prefix, so the image was uploaded
        // there before the message was sent.
        assertTrue(sent.getStringAttribute("url", ""), sent.getStringAttribute("url", "").startsWith(server));
        ListView list = (ListView) chat.findViewById(R.id.listview);
        View row = list.getChildAt(list.getChildCount() - 1);
        // Cover GONE and failed marker INVISIBLE mark a finished image send.
        assertEquals(View.GONE, row.findViewById(R.id.item_chat_cover).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.item_chat_failed).getVisibility());
    }

    @Test
    public void aMessageArrivingWhileAnotherScreenIsOpenMakesANotificationThatOpensTheChatList() {
        // 9002 writes to 9001 and then closes the chat.
        User receiver = signIn("9001");
        signIn("9002");
        ActivityController<ChatActivity> chat = openChat(receiver.uid);
        send(chat.get(), "在吗");
        chat.pause().stop().destroy();

        // The account changes (the settings screen logs the chat out), then the receiver opens the app.
        EMChatManager.getInstance().logout();
        signIn("9001");
        // The main screen opened as 9001 receives the message and asks for the sender's info,
        // which runPartnerInfoUpdate then serves.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        runPartnerInfoUpdate();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test expects the notification under id 104.
        Notification note = shadowOf(manager).getNotification(104);
        assertNotNull(note);
        // The intent saved in the notification's PendingIntent is resolved to learn which activity
        // it opens.
        Intent open = shadowOf(note.contentIntent).getSavedIntent();
        ResolveInfo target = app.getPackageManager().resolveActivity(open, 0);
        assertEquals(MainActivity.class.getName(), target.activityInfo.name);

        // Opening that intent shows the main screen on pager page 2, where the chat list holds one
        // session naming the sender and showing 在吗.
        MainActivity shown = Robolectric.buildActivity(MainActivity.class, open.setClassName(app, target.activityInfo.name)).setup().get();
        idle();
        ViewPager pager = (ViewPager) shown.findViewById(R.id.viewpager);
        assertEquals(2, pager.getCurrentItem());
        ListView chats = chatList(pager);
        assertEquals(1, chats.getAdapter().getCount());
        View row = chats.getAdapter().getView(0, null, chats);
        assertEquals("数学圈主", ((TextView) row.findViewById(R.id.item_chat_user_name)).getText().toString());
        assertEquals("在吗", ((TextView) row.findViewById(R.id.item_chat_txt_content)).getText().toString());
    }

    /**
     * 9001 writes to 9002 in the chat, 9002 signs in and replies with the texts, then 9001 signs
     * in again; each change of account logs the chat out first, as the settings screen does.
     * Returns 9002.
     */
    private User repliesWaitingFor9001(String... replies) {
        // Both accounts sign in once to learn their ids; 9001 writes first, and each later switch
        // logs the chat out so 9002's replies are delivered only when 9001 signs in again.
        User sender = signIn("9002");
        User receiver = signIn("9001");
        ActivityController<ChatActivity> chat = openChat(sender.uid);
        send(chat.get(), "老师好");
        chat.pause().stop().destroy();
        EMChatManager.getInstance().logout();
        signIn("9002");
        chat = openChat(receiver.uid);
        for (String text : replies) {
            send(chat.get(), text);
        }
        chat.pause().stop().destroy();
        EMChatManager.getInstance().logout();
        signIn("9001");
        return sender;
    }

    /** The chat list page of the main screen's dashboard tab. */
    private static ListView chatListPage(MainActivity main) {
        // The dashboard tab, then page 2 of the pager, holds the chat list; idling after each step
        // lets the fragments be created before the search.
        main.findViewById(R.id.tab_dashboard).performClick();
        idle();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        idle();
        return chatList(main.findViewById(R.id.viewpager));
    }

    @Test
    public void messagesArrivingInTheOpenChatAreReadThereAndCountNowhereAsUnread() {
        // The chat is the first screen to log the chat in, so the replies arrive while it is open.
        User sender = repliesWaitingFor9001("在吗", "明天考试", "一起复习吧");
        // The newest reply is the open chat's last row; the chat is closed before the main screen
        // opens, so the checks below show what the chat marked as read.
        ActivityController<ChatActivity> chat = openChat(sender.uid);
        assertEquals("一起复习吧", lastRowText(chat.get()));
        chat.pause().stop().destroy();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Neither the main screen's badge nor the session row shows an unread count.
        assertEquals(View.GONE, main.findViewById(R.id.msg_text_circle).getVisibility());
        ListView chats = chatListPage(main);
        View row = chats.getAdapter().getView(0, null, chats);
        assertEquals("一起复习吧", ((TextView) row.findViewById(R.id.item_chat_txt_content)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.item_chat_msg_new).getVisibility());
    }

    @Test
    public void severalMessagesWaitingAtSignInAllReachTheNotificationTheSessionListAndTheBadge() {
        // Here the main screen is the first to log in, so all three replies are unread: the badge
        // and the row both show 3, and the row shows the last reply.
        repliesWaitingFor9001("在吗", "明天考试", "一起复习吧");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(104));
        assertEquals("3", ((TextView) main.findViewById(R.id.msg_text_circle)).getText().toString());
        ListView chats = chatListPage(main);
        assertEquals(1, chats.getAdapter().getCount());
        View row = chats.getAdapter().getView(0, null, chats);
        assertEquals("3", ((TextView) row.findViewById(R.id.item_chat_msg_new)).getText().toString());
        assertEquals("一起复习吧", ((TextView) row.findViewById(R.id.item_chat_txt_content)).getText().toString());
    }

    @Test
    public void deletingASessionFromTheChatListRemovesItAndItsConversation() {
        User partner = signIn("9001");
        User me = signIn("9002");
        ActivityController<ChatActivity> chat = openChat(partner.uid);
        send(chat.get(), "在吗");
        chat.pause().stop().destroy();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ListView chats = chatListPage(main);
        assertEquals(1, chats.getAdapter().getCount());

        // Long-press the row (laid out at a phone's size so the row exists) and pick "删除该聊天".
        chats.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        chats.layout(0, 0, 480, 800);
        // The long press must be handled (true), which shows the menu dialog.
        assertTrue(chats.getChildAt(0).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Index 1 is the second menu entry, the delete choice.
        shadowOf(menu).clickOnItem(1);
        idle();

        // Delete empties the list, removes the session record for this account and partner, and
        // leaves the conversation with no messages.
        assertEquals(0, chats.getAdapter().getCount());
        assertNull(SessionDao.getInstance(app).findByEasemobId(me.uid, partner.hxId));
        assertEquals(0, EMChatManager.getInstance().getConversation(partner.hxId).getMsgCount());
    }
}
