/*
 * Robolectric tests for chatting and the chats tab. Each test seeds the database kept by Fixture
 * directly, then drives a real ChatActivity or MainActivity. Seeded paths include User, Messages,
 * Chat, LastMessage and BlockUser. After each action, idle() lets pending work finish before the
 * rows, dialogs, toasts or stored values are checked. The helpers below write data in the shapes
 * the app writes it. sendPhoto walks the full gallery, cropper and result path the way a user
 * would.
 */
package com.gardalia.bamsemi;

import static com.gardalia.bamsemi.Fixture.column;
import static com.gardalia.bamsemi.Fixture.db;
import static com.gardalia.bamsemi.Fixture.idle;
import static com.gardalia.bamsemi.Fixture.user;
import static com.gardalia.bamsemi.Fixture.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.gardalia.bamsemi.fragment.AllChatFragment;
import com.gardalia.bamsemi.model.Message;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * One minute in milliseconds, used to place timestamps relative to now.
     */
    private static final long MINUTE = 60_000L;

    private String me, ann;

    /** Ann and me registered, me signed in. */
    private void users() {
        ann = user("ann@example.com", "ann");
        me = user("me@example.com", "me");
    }

    /**
     * setup() takes the activity through create, start and resume. The following idle() lets its
     * database reads finish before the test looks at the list.
     */
    private ChatActivity openChat() {
        Intent intent = new Intent().putExtra("userUid", ann).putExtra("userUsername", "ann");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        idle();
        return chat;
    }

    /** A message as the app writes it, under Messages/owner/other with the same key on both sides if asked. */
    private void message(String from, String text, long time, String... owners) {
        // One key from the Messages root is reused for every owner copy. This matches how a sent
        // message has the same key in both users' trees.
        String key = db().child("Messages").push().getKey();
        HashMap<String, Object> timeStamp = new HashMap<>();
        timeStamp.put("timeStamp", time);
        // The username follows the sender. The two "none" values are the photo fields, which marks
        // this as a text message.
        Message m = new Message(from, from.equals(me) ? "me" : "ann", "default_thumb_image", text, "none", "none",
                timeStamp, key);
        for (String owner : owners) {
            // The path's second segment is the other party: me's copy sits under Messages/me/ann
            // and ann's under Messages/ann/me.
            db().child("Messages").child(owner).child(owner.equals(me) ? ann : me).child(key).setValue(m);
        }
    }

    /**
     * The chats tab sorts entries by lastEntered, which is in milliseconds.
     */
    private void chatEntry(String owner, String other, String username, long lastEntered) {
        Map<String, Object> chat = new HashMap<>();
        chat.put("uid", other);
        chat.put("username", username);
        chat.put("lastEntered", lastEntered);
        db().child("Chat").child(owner).child(other).setValue(chat);
    }

    private static Map<?, ?> map(String path) {
        return (Map<?, ?>) value(path);
    }

    private static String dialogMessage() {
        // AlertDialog puts its message text in the view with id android.R.id.message.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Picks a photo from the gallery and crops it, which sends it. */
    private static void sendPhoto(ChatActivity chat) throws Exception {
        // A real 40×30 PNG is written so the cropper has an image it can decode.
        File picked = new File(chat.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        chat.findViewById(R.id.activity_chat_add_photo_button).performClick();
        IntentForResult gallery = shadowOf(chat).getNextStartedActivityForResult();
        // The add-photo button opens a chooser with request code 2.
        assertEquals(2, gallery.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        // Returning the file's URI as the gallery result makes ChatActivity start the cropper
        // next.
        shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The cropper runs on the intent ChatActivity sent, and its result is handed back as if it
        // had finished.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(chat).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();
    }

    @Test
    public void chatsTabListsChatsByLastEnteredWithLastMessageAndTime() {
        String bob = user("bob@example.com", "bob");
        users();
        long now = System.currentTimeMillis();
        // ann was entered 10 minutes ago and bob 5 minutes ago. The most recent entry comes first,
        // so bob is listed before ann.
        chatEntry(me, ann, "ann", now - 10 * MINUTE);
        chatEntry(me, bob, "bob", now - 5 * MINUTE);
        // The tab reads the last message at LastMessage/<partner>/<me>.
        db().child("LastMessage").child(ann).child(me).child("lastMessage").setValue("see you");
        db().child("LastMessage").child(ann).child(me).child("lastTime").setValue(now - 150 * MINUTE);
        db().child("LastMessage").child(bob).child(me).child("lastMessage").setValue("hi there");
        db().child("LastMessage").child(bob).child(me).child("lastTime").setValue(now - 3 * MINUTE);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        View tab = Fixture.fragment(main, AllChatFragment.class).getView();
        RecyclerView list = tab.findViewById(R.id.fragment_chat_recycler_view);
        assertEquals(Arrays.asList("bob", "ann"), column(list, R.id.fragment_chat_item_username));
        assertEquals(Arrays.asList("hi there", "see you"), column(list, R.id.fragment_chat_item_short_chat));
        // 3 minutes shows as "3 minutes ago". 150 minutes shows as "2 hours ago", so the remainder
        // past whole hours is dropped.
        assertEquals(Arrays.asList("3 minutes ago", "2 hours ago"), column(list, R.id.fragment_chat_item_short_time));
        assertEquals("2", ((TextView) tab.findViewById(R.id.fragment_chat_chat_count)).getText().toString());
    }

    @Test
    public void aChatWithNoMessageYetAndAPartnerWithNoPictureIsListed() {
        users();
        // Removing ann's picture checks that a partner without a thumbImage still gets a row.
        db().child("User").child(ann).child("thumbImage").removeValue();
        chatEntry(me, ann, "ann", System.currentTimeMillis());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        RecyclerView list = Fixture.fragment(main, AllChatFragment.class).getView()
                .findViewById(R.id.fragment_chat_recycler_view);
        assertEquals(Arrays.asList("ann"), column(list, R.id.fragment_chat_item_username));
        // With no LastMessage entry, the preview is empty text.
        assertEquals(Arrays.asList(""), column(list, R.id.fragment_chat_item_short_chat));
    }

    @Test
    public void conversationShowsSidesAndPullingDownLoadsTheNextPage() throws Exception {
        users();
        long now = System.currentTimeMillis();
        // 35 messages a minute apart: even i from ann, odd i from me, and m0 the oldest. Only me's
        // copy is written.
        for (int i = 0; i < 35; i++) {
            message(i % 2 == 0 ? ann : me, "m" + i, now - (35 - i) * MINUTE, me);
        }
        ChatActivity chat = openChat();

        RecyclerView list = chat.findViewById(R.id.activity_chat_recycler_view);
        @SuppressWarnings("unchecked")
        FirebaseRecyclerAdapter<Message, ?> adapter = (FirebaseRecyclerAdapter<Message, ?>) list.getAdapter();
        // The first page holds the 30 newest messages, so it starts at m5.
        assertEquals(30, adapter.getItemCount());
        assertEquals("m5", adapter.getItem(0).message);
        View theirs = list.findViewHolderForAdapterPosition(29).itemView; // m34, ann's
        View mine = list.findViewHolderForAdapterPosition(28).itemView;   // m33
        // Messages in layout2 are mine and messages in layout are the partner's.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.message_item_layout2).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.message_item_layout).getVisibility());
        assertEquals(View.VISIBLE, theirs.findViewById(R.id.message_item_layout).getVisibility());
        assertEquals(View.GONE, theirs.findViewById(R.id.message_item_layout2).getVisibility());

        SwipeRefreshLayout refresh = chat.findViewById(R.id.activity_chat_refresh_layout);
        // Pull-to-refresh cannot be dragged here, so the registered listener is read by reflection
        // and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The open listener count before the refresh is the baseline for the check below.
        int listening = Fixture.listeners();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        idle();
        // The adapter of the first page stopped listening when the second replaced it.
        assertEquals(listening, Fixture.listeners());

        adapter = (FirebaseRecyclerAdapter<Message, ?>) list.getAdapter();
        // The second page is larger than 35, so it holds every message, starting with m0.
        assertEquals(35, adapter.getItemCount());
        assertEquals("m0", adapter.getItem(0).message);
    }

    @Test
    public void sendsATextMessageUnlessBlockedEitherWay() {
        users();
        ChatActivity chat = openChat();
        EditText input = chat.findViewById(R.id.activity_chat_input);
        View send = chat.findViewById(R.id.activity_chat_send_button);
        // Whitespace-only input keeps the send button disabled.
        input.setText("   ");
        assertFalse(send.isEnabled());
        input.setText("hello");
        assertTrue(send.isEnabled());
        send.performClick();
        idle();

        Map<?, ?> mine = map("Messages/" + me + "/" + ann);
        assertEquals(1, mine.size());
        String key = (String) mine.keySet().iterator().next();
        // ann's copy has the same key as mine, with the text and the sender's uid.
        assertEquals("hello", value("Messages/" + ann + "/" + me + "/" + key + "/message"));
        assertEquals(me, value("Messages/" + ann + "/" + me + "/" + key + "/uid"));
        // A Long here shows the server filled in the timestamp placeholder.
        assertTrue(value("Messages/" + me + "/" + ann + "/" + key + "/timeStamp/timeStamp") instanceof Long);
        assertEquals("hello", value("LastMessage/" + ann + "/" + me + "/lastMessage"));
        assertEquals("hello", value("LastMessage/" + me + "/" + ann + "/lastMessage"));
        // The Chat entry on both sides is refreshed. ann's entry stores my username.
        assertTrue(value("Chat/" + me + "/" + ann + "/lastEntered") instanceof Long);
        assertEquals("me", value("Chat/" + ann + "/" + me + "/username"));
        assertTrue(value("Chat/" + ann + "/" + me + "/lastEntered") instanceof Long);
        Map<?, ?> notifications = map("NotificationChat/" + ann);
        assertEquals(1, notifications.size());
        Map<?, ?> notification = (Map<?, ?>) notifications.values().iterator().next();
        assertEquals(me, notification.get("From"));
        assertEquals("chatMessage", notification.get("Type"));
        assertEquals("hello", notification.get("Input"));

        // Both directions are tried: ann blocking me, and me blocking ann.
        for (String[] block : new String[][] {{ann, me}, {me, ann}}) {
            // Clearing BlockUser first leaves only this round's direction in place.
            db().child("BlockUser").setValue(null);
            db().child("BlockUser").child(block[0]).child(block[1]).setValue(true);
            input.setText("again");
            send.performClick();
            idle();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(chat.getString(R.string.blocked_message), dialogMessage());
            ShadowDialog.getLatestDialog().dismiss();
            // The counts are still those of the first send, so a blocked send writes no message
            // and no notification.
            assertEquals(1, map("Messages/" + me + "/" + ann).size());
            assertEquals(1, map("NotificationChat/" + ann).size());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sendsAPhotoThroughGalleryCropperAndStorage() throws Exception {
        users();
        ChatActivity chat = openChat();
        sendPhoto(chat);

        Map<?, ?> mine = map("Messages/" + me + "/" + ann);
        assertEquals(1, mine.size());
        String key = (String) mine.keySet().iterator().next();
        // Both copies get a photo and a compressed photo, each stored as a non-empty local file.
        // Both previews read "(Photo)".
        for (String owner : new String[] {me + "/" + ann, ann + "/" + me}) {
            for (String field : new String[] {"photo", "compressedPhoto"}) {
                Uri stored = Uri.parse((String) value("Messages/" + owner + "/" + key + "/" + field));
                assertEquals("file", stored.getScheme());
                assertTrue(new File(stored.getPath()).length() > 0);
            }
            assertEquals("(Photo)", value("LastMessage/" + owner + "/lastMessage"));
        }
    }

    @Test
    public void leavingAChatRemovesOnlyMyCopy() {
        users();
        long now = System.currentTimeMillis();
        message(ann, "bye", now, me, ann);
        chatEntry(me, ann, "ann", now);
        chatEntry(ann, me, "me", now);
        ChatActivity chat = openChat();

        chat.findViewById(R.id.activity_chat_exit_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        assertNull(value("Messages/" + me + "/" + ann));
        assertNull(value("Chat/" + me + "/" + ann));
        // ann's messages and her Chat entry remain.
        assertNotNull(value("Messages/" + ann + "/" + me));
        assertEquals("me", value("Chat/" + ann + "/" + me + "/username"));
        assertTrue(chat.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoTheStorageRefusesSendsNothingAndSaysSo() throws Exception {
        users();
        ChatActivity chat = openChat();
        // A file where the photos' folder belongs: the store can write no photo.
        assertTrue(new File(chat.getFilesDir(), "Chat_Photos").createNewFile());

        sendPhoto(chat);

        // The failed store leaves no message at all.
        assertNull(value("Messages/" + me + "/" + ann));
        // The failure is reported with the same generic string the front screen uses.
        assertEquals(chat.getString(R.string.front_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoNamesAreNeverEmptyHoldNoSlashAndDoNotRepeat() {
        Set<String> names = new HashSet<>();
        // 200 names from the static random() must all differ and be usable as a single path
        // segment.
        for (int i = 0; i < 200; i++) {
            String name = ChatActivity.random();
            assertFalse(name, name.isEmpty() || name.contains("/"));
            names.add(name);
        }
        assertEquals(200, names.size());
    }
}
