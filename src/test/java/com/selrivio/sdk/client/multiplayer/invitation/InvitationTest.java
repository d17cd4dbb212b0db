/*
 * Tests playing with friends across two devices: invitations and the inbox, shared rooms opened by
 * link, joining a room by id, push messages and scheduled notifications. signIn clears the
 * Realtime Database, the caches and the SDK user before each test, then starts a fresh anonymous
 * session and saves a guest user with its uid. The other device is played by writing rooms into
 * the friends_match paths and reading them back with read. Most tests open a screen from the
 * online dashboard for a result, act, check the returned room with assertFinishedOk, and then use
 * assertGameStarted to feed the result back and expect the game screen.
 */
package com.selrivio.sdk.client.multiplayer.invitation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.selrivio.mancala.view.activity.DashboardActivity;
import com.selrivio.mancala.view.activity.OnlineDashboardActivity;
import com.selrivio.mancala.view.activity.OnlineGamePlayActivity;
import com.selrivio.sdk.R;
import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.client.multiplayer.MultiPlayerDataCache;
import com.selrivio.sdk.client.multiplayer.PlayWithFriendsCache;
import com.selrivio.sdk.client.multiplayer.invitation.inbox.InvitationCallback;
import com.selrivio.sdk.client.multiplayer.invitation.inbox.InvitationInboxActivity;
import com.selrivio.sdk.client.multiplayer.invitation.select.SelectOpponentActivity;
import com.selrivio.sdk.client.multiplayer.invitation.select.joiner.JoinRoomActivity;
import com.selrivio.sdk.client.multiplayer.invitation.sharedroom.SharedRoomActivity;
import com.selrivio.sdk.client.signin.SignInHelper;
import com.selrivio.sdk.dao.PlayerDao;
import com.selrivio.sdk.entity.Client;
import com.selrivio.sdk.entity.Friend;
import com.selrivio.sdk.entity.MatchRoom;
import com.selrivio.sdk.entity.PlayerInfo;
import com.selrivio.sdk.entity.PushNotification;
import com.selrivio.sdk.entity.RecentPlayerInfo;
import com.selrivio.sdk.entity.User;
import com.selrivio.sdk.firebase.SDKRemoteDatabaseHelper;
import com.selrivio.sdk.firebase.fcm.SDKFirebaseMessagingService;
import com.selrivio.sdk.notification.AlarmReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Issue 9: invitations, shared rooms, join by id, push and in-app notifications. This device is the
 * signed-in guest "Mia"; the other device is played by reading and writing its side of the rooms
 * through the Realtime Database stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class InvitationTest {
    /**
     * Both fields are set in signIn before each test.
     */
    private Application app;
    /**
     * The uid of this test's anonymous session, which the saved SDK user shares. Rooms and pushes
     * address this device by it.
     */
    private String myUid;

    /**
     * The order matters. The database and caches are cleared first, then the cached SDK user is
     * dropped. Next the old session is ended and a new anonymous one started, and only then is the
     * SDK user saved with that session's uid.
     */
    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        // setValue(null) on the root deletes every room left by an earlier test.
        FirebaseDatabase.getInstance().getReference().setValue(null);
        // With no callback, invitation pushes fall through to notifications unless a test sets
        // one.
        SelriVioSDK.getInstance().invitationReceiver().setInvitationCallback(null);
        PlayWithFriendsCache.getInstance().clearCache();
        MultiPlayerDataCache.getInstance().setCurrentMatchRoom(app, null);
        ReflectionHelpers.setField(SelriVioSDK.getInstance(), "user", null);
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInAnonymously();
        myUid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // saveUser makes this the SDK's current user, with the same uid as the session, so rooms
        // and pushes can match it.
        SignInHelper.saveUser(app, new User.Builder().uid(myUid).playerName("Mia").playerType(2).fcmToken("tok-mia").sdkVersion(47).build());
    }

    @After
    public void tearDown() {
        // The receiver lives on the SDK singleton, so a callback left set here would outlive this
        // test.
        SelriVioSDK.getInstance().invitationReceiver().setInvitationCallback(null);
    }

    // ---- job 1: invite a friend or recent player; the inbox of the invited device ----

    @Test
    public void inviteFriend_invitedDeviceAccepts_bothReachTheSameGame() {
        // Seeds a friend entry and the friend's player record; the invitation must carry that
        // record's fcmToken. The recent player is only checked to appear in the list.
        SDKRemoteDatabaseHelper.friendsListRecord(myUid).document("f1").set(friend("f1"));
        SDKRemoteDatabaseHelper.playerRecord("f1").set(new User.Builder().uid("f1").playerName("Fiona").playerType(0).fcmToken("tok-fiona").build());
        PlayerDao.insertRecentPlayer(null, new RecentPlayerInfo.Builder().uid("r1").playerName("Rita").playTime(System.currentTimeMillis()).build());

        Activity dashboard = Robolectric.buildActivity(OnlineDashboardActivity.class).setup().get();
        // openFrom clicks the dashboard button and returns the opponent picker the dashboard
        // started for a result.
        ShadowActivity.IntentForResult select = openFrom(dashboard, com.selrivio.mancala.R.id.llPlayWithFriends);
        assertEquals(SelectOpponentActivity.class.getName(), select.intent.getComponent().getClassName());
        Activity selectActivity = Robolectric.buildActivity(SelectOpponentActivity.class, select.intent).setup().get();
        idle();
        assertNotNull(row(selectActivity, R.id.ll_players, "Rita"));
        // Tapping invite on the friend's row creates a room under the friend's uid, where the
        // invited device looks.
        row(selectActivity, R.id.ll_players, "Fiona").findViewById(R.id.tv_invite).performClick();
        idle();

        // The invited device finds the room under its uid, with what the push to it needs.
        DataSnapshot invitations = read("friends_match/rooms/f1");
        // The first child of the invited uid's node is the room just created.
        MatchRoom room = invitations.getChildren().iterator().next().getValue(MatchRoom.class);
        assertEquals(myUid, room.getOwnerPlayerInfo().getUid());
        assertEquals("tok-fiona", room.getNotificationData().getFcmToken());
        // The push is stored in the room as JSON text. Its extras carry the inviter's uid, which
        // lets a receiving device drop invitations it sent itself.
        PushNotification push = new Gson().fromJson(room.getNotificationData().getMessage(), PushNotification.class);
        assertEquals(-999, push.getNotificationId());
        assertEquals(myUid, push.getExtras().get("my_uid"));

        room.setJoinerPlayerInfo(new PlayerInfo.Builder().uid("f1").playerName("Fiona").build());
        // Plays the invited device: the room is written back with a joiner set, which the waiting
        // picker must react to.
        FirebaseDatabase.getInstance().getReference("friends_match/rooms/f1").child(room.getRoomId()).setValue(room);
        idle();

        // Once a joiner appears, the picker finishes OK as the room owner. The room must be gone
        // from the invited uid's node and cached as the current match with the same game id.
        Intent result = assertFinishedOk(selectActivity, room.getRoomId());
        assertTrue(result.getBooleanExtra("room_owner", false));
        assertEquals("f1", result.getStringExtra("opponent_uid"));
        assertFalse(read("friends_match/rooms/f1").exists());
        assertEquals(room.getGameId(), MultiPlayerDataCache.getInstance().getCurrentMatchRoom(app, room.getRoomId()).getGameId());
        assertGameStarted(dashboard, select, result);
    }

    @Test
    public void inbox_rejectRemovesInvitation_acceptJoinsTheRoom() {
        // Two invitations that other devices sent to this player, each a room under this uid's
        // node.
        MatchRoom fromOtto = invitationTo(myUid, "o1", "Otto");
        MatchRoom fromPaul = invitationTo(myUid, "p1", "Paul");

        Activity dashboard = Robolectric.buildActivity(OnlineDashboardActivity.class).setup().get();
        ShadowActivity.IntentForResult inbox = openFrom(dashboard, com.selrivio.mancala.R.id.llCheckInvitations);
        Activity inboxActivity = Robolectric.buildActivity(InvitationInboxActivity.class, inbox.intent).setup().get();
        idle();

        // Rejecting must delete that room from the database and remove its row from the inbox.
        row(inboxActivity, R.id.ll_invitations, "Paul").findViewById(R.id.tv_reject).performClick();
        idle();
        assertFalse(read("friends_match/rooms/" + myUid + "/" + fromPaul.getRoomId()).exists());
        assertNull(row(inboxActivity, R.id.ll_invitations, "Paul"));

        // Accepting must write this player as joiner into the inviter's room and return the room
        // id.
        row(inboxActivity, R.id.ll_invitations, "Otto").findViewById(R.id.tv_accept).performClick();
        idle();
        Intent result = assertFinishedOk(inboxActivity, fromOtto.getRoomId());
        assertEquals("o1", result.getStringExtra("opponent_uid"));
        // The inviting device sees this player in its room.
        MatchRoom seenByOtto = read("friends_match/rooms/" + myUid + "/" + fromOtto.getRoomId()).getValue(MatchRoom.class);
        assertEquals(myUid, seenByOtto.getJoinerPlayerInfo().getUid());
        assertEquals(fromOtto.getGameId(), MultiPlayerDataCache.getInstance().getCurrentMatchRoom(app, fromOtto.getRoomId()).getGameId());
        assertGameStarted(dashboard, inbox, result);
    }

    // ---- job 2: shared room ----

    @Test
    public void sharedRoom_linkOpenedOnTheOtherSide_bothReachTheGame() {
        Activity dashboard = Robolectric.buildActivity(OnlineDashboardActivity.class).setup().get();
        ShadowActivity.IntentForResult select = openFrom(dashboard, com.selrivio.mancala.R.id.llPlayWithFriends);
        Activity selectActivity = Robolectric.buildActivity(SelectOpponentActivity.class, select.intent).setup().get();
        idle();
        // Sharing creates a room under sharing_room and shows a join link that ends in its room
        // id.
        selectActivity.findViewById(R.id.tv_share_room).performClick();
        idle();

        DataSnapshot shared = read("friends_match/sharing_room");
        MatchRoom room = shared.getChildren().iterator().next().getValue(MatchRoom.class);
        assertEquals("https://mancala.alignitgames.com/join?rid=" + room.getRoomId(),
                ((TextView) selectActivity.findViewById(R.id.tv_share_link)).getText().toString());

        // The other device opens the link and joins.
        room.setJoinerPlayerInfo(new PlayerInfo.Builder().uid("o1").playerName("Otto").build());
        // Writing a joiner into the shared room plays the other device opening the link.
        FirebaseDatabase.getInstance().getReference("friends_match/sharing_room").child(room.getRoomId()).setValue(room);
        idle();
        Intent result = assertFinishedOk(selectActivity, room.getRoomId());
        assertGameStarted(dashboard, select, result);
    }

    @Test
    public void sharedRoom_openedFromJoinLink_joinsTheRoom() {
        // The room belongs to the other device; this device joins it through the link.
        MatchRoom room = sharedRoomOf("o1", "Otto");
        // The link as the SDK shares it, tapped in another app: Android picks the activity.
        Client client = SelriVioSDK.getInstance().getClient();
        // The link is built by the client exactly as it is shared, so the intent filter is checked
        // against its real form.
        Intent tapped = new Intent(Intent.ACTION_VIEW, Uri.parse(client.sharableRoomUrl(-1, room.getRoomId())));
        // resolveActivity returns the activity whose intent filter matches the link. A single
        // match for the base share URL means Android shows no chooser.
        ResolveInfo opens = app.getPackageManager().resolveActivity(tapped, 0);
        assertEquals(DashboardActivity.class.getName(), opens.activityInfo.name);
        assertEquals(1, app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_VIEW, Uri.parse(client.roomShareUrl(-1))), 0).size());
        // The tapped intent is pointed at the resolved class before the home activity is built
        // with it.
        Activity home = Robolectric.buildActivity(DashboardActivity.class, tapped.setClassName(app, opens.activityInfo.name)).setup().get();
        idle();
        Intent toHub = null;
        // Drains every activity the home screen started and keeps the last one aimed at the online
        // hub, ignoring any others.
        for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(OnlineDashboardActivity.class.getName())) toHub = next;
        }

        Activity dashboard = Robolectric.buildActivity(OnlineDashboardActivity.class, toHub).setup().get();
        // Started with that intent, the hub must at once open the shared-room screen for a result.
        ShadowActivity.IntentForResult opened = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(SharedRoomActivity.class.getName(), opened.intent.getComponent().getClassName());
        Activity sharedRoom = Robolectric.buildActivity(SharedRoomActivity.class, opened.intent).setup().get();
        idle();

        // Opening the room by its id joins it with no tap: the screen finishes OK, and the shared
        // room now names this player as joiner.
        Intent result = assertFinishedOk(sharedRoom, room.getRoomId());
        assertEquals(myUid, read("friends_match/sharing_room/" + room.getRoomId()).getValue(MatchRoom.class).getJoinerPlayerInfo().getUid());
        assertGameStarted(dashboard, opened, result);
    }

    @Test
    public void sharedRoom_unknownOrExpired_isRefused() {
        // An id with no room behind it is refused with the not-found message.
        assertRefused("no-such-room", R.string.sdk_room_not_found);

        Map<String, Object> owner = new HashMap<>();
        owner.put("uid", "o1");
        owner.put("playerName", "Otto");
        Map<String, Object> old = new HashMap<>();
        old.put("roomId", "old-room");
        old.put("gameId", "old-game");
        old.put("firstTurn", 1);
        old.put("ownerPlayerInfo", owner);
        // creationTime is 11 × 60 × 1000 = 660,000 ms in the past, eleven minutes, and the screen
        // must refuse this room as expired.
        old.put("creationTime", System.currentTimeMillis() - 11 * 60 * 1000);
        FirebaseDatabase.getInstance().getReference("friends_match/sharing_room/old-room").setValue(old);
        assertRefused("old-room", R.string.sdk_room_expired);
    }

    // ---- job 3: join a room by its id ----

    @Test
    public void joinRoomById_fromOpponentSelection() {
        MatchRoom room = sharedRoomOf("o1", "Otto");
        // The picker is built with no intent; tapping join room opens the join screen for a
        // result.
        Activity selectActivity = Robolectric.buildActivity(SelectOpponentActivity.class).setup().get();
        idle();
        selectActivity.findViewById(R.id.tv_join_room).performClick();
        ShadowActivity.IntentForResult join = shadowOf(selectActivity).getNextStartedActivityForResult();
        assertEquals(JoinRoomActivity.class.getName(), join.intent.getComponent().getClassName());

        Activity joinActivity = Robolectric.buildActivity(JoinRoomActivity.class, join.intent).setup().get();
        ((EditText) joinActivity.findViewById(R.id.et_room_id)).setText(room.getRoomId());
        // The id typed in is the shared room's, so tapping join must join that room and finish OK.
        joinActivity.findViewById(R.id.tv_join).performClick();
        idle();
        Intent result = assertFinishedOk(joinActivity, room.getRoomId());

        // Handing the join result back must make the picker finish too, passing the same room id
        // on to its own caller.
        shadowOf(selectActivity).receiveResult(join.intent, Activity.RESULT_OK, result);
        assertFinishedOk(selectActivity, room.getRoomId());
    }

    // ---- job 4: push ----

    @Test
    public void invitationPush_goesToTheCallback_elseToANotificationThatOpensTheInbox() {
        // The manifest must register the SDK's messaging service for the MESSAGING_EVENT action,
        // or pushes would never reach it.
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        assertEquals(SDKFirebaseMessagingService.class.getName(), services.get(0).serviceInfo.name);
        SDKFirebaseMessagingService service = Robolectric.setupService(SDKFirebaseMessagingService.class);
        final List<PushNotification> received = new ArrayList<>();
        // With a callback set, an invitation push goes to the callback and no notification is
        // posted.
        SelriVioSDK.getInstance().invitationReceiver().setInvitationCallback(new InvitationCallback() {
            @Override
            public void onInvitationReceived(PushNotification pushNotification) {
                received.add(pushNotification);
            }
        });
        service.onMessageReceived(push(-999, "ONLINE_INVITE", "onlineinvite", "o1"));
        assertEquals(1, received.size());
        assertTrue(notifications().isEmpty());

        SelriVioSDK.getInstance().invitationReceiver().setInvitationCallback(null);
        // An invitation this player sent itself is dropped.
        service.onMessageReceived(push(-999, "ONLINE_INVITE", "onlineinvite", myUid));
        assertTrue(notifications().isEmpty());

        // With no callback, an invitation from another uid becomes a notification.
        service.onMessageReceived(push(-999, "ONLINE_INVITE", "onlineinvite", "o1"));
        assertEquals(1, notifications().size());
        // The notification's PendingIntent can hold several intents. The last is the one launched
        // on top, here the deep link to the dashboard.
        Intent[] tap = shadowOf(notifications().get(0).contentIntent).getSavedIntents();
        Intent deeplink = tap[tap.length - 1];
        Activity dashboard = Robolectric.buildActivity(OnlineDashboardActivity.class, deeplink).setup().get();
        // A dashboard started by that link must forward straight to the inbox.
        assertEquals(InvitationInboxActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherPush_showsItsNotification_newTokenIsStoredOnTheUser() {
        SDKFirebaseMessagingService service = Robolectric.setupService(SDKFirebaseMessagingService.class);
        // A push that is not an invitation posts a notification titled from the message's title
        // field.
        service.onMessageReceived(push(7, "DEFAULT", "dashboard", null));
        assertEquals("Hello", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // A new token must update both the cached SDK user and the player's Firestore record.
        service.onNewToken("tok-new");
        idle();
        assertEquals("tok-new", SelriVioSDK.getInstance().getUser().getFcmToken());
        // The one-element array lets the lambda hand back the snapshot, and idle() runs the
        // listener.
        final DocumentSnapshot[] record = new DocumentSnapshot[1];
        SDKRemoteDatabaseHelper.playerRecord(myUid).get().addOnCompleteListener(task -> record[0] = task.getResult());
        idle();
        assertEquals("tok-new", record[0].toObject(User.class).getFcmToken());
    }

    // ---- job 5: in-app notifications ----

    @Test
    public void rescheduleAlarms_setsTheNextAlarm_theAlarmShowsItAndSetsTheFollowingOne() {
        // rescheduleAlarms must set the next notification alarm. Its PendingIntent's saved intent
        // carries the notification id.
        SelriVioSDK.getInstance().rescheduleAlarms();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm first = alarms.getNextScheduledAlarm();
        Intent fired = shadowOf(first.operation).getSavedIntent();
        assertEquals(1, fired.getIntExtra("notification_id", -1));
        // Mancala's notification 1: the next day at 19:00 (68,400,000 ms after midnight).
        Calendar at = Calendar.getInstance();
        // The expected time is built from the device clock and zone, as the alarm's is. Every
        // field below the hour is zeroed so the match is exact.
        at.add(Calendar.DAY_OF_MONTH, 1);
        at.set(Calendar.HOUR_OF_DAY, 19);
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        assertEquals(at.getTimeInMillis(), first.getTriggerAtMs());

        // Firing the alarm by hand must show notification 1 and schedule notification 2 as the
        // next alarm.
        new AlarmReceiver().onReceive(app, fired);
        assertEquals("Time to play", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        Intent following = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(2, following.getIntExtra("notification_id", -1));
    }

    // ---- helpers ----

    private static void idle() {
        // Runs everything queued on the main looper. Database listeners and screen updates in
        // these tests are done only after it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A friends-list entry needs only its id and a modification time here.
     */
    private static Friend friend(String id) {
        Friend friend = new Friend();
        friend.setId(id);
        friend.setLastModificationTime(System.currentTimeMillis());
        return friend;
    }

    /**
     * Clicks a dashboard button and returns the start-for-result it recorded, or null if the click
     * started none.
     */
    private static ShadowActivity.IntentForResult openFrom(Activity dashboard, int buttonId) {
        dashboard.findViewById(buttonId).performClick();
        return shadowOf(dashboard).getNextStartedActivityForResult();
    }

    /** The row of the list whose tv_player shows the name, or null. */
    private static View row(Activity activity, int listId, String name) {
        ViewGroup list = activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Every child row must have a tv_player TextView, or this lookup throws.
            if (name.equals(((TextView) row.findViewById(R.id.tv_player)).getText().toString())) return row;
        }
        return null;
    }

    /**
     * Reads a path once. The listener stores the snapshot in a one-element array and idle()
     * delivers it; if nothing is delivered, as on cancel, the result is null.
     */
    private static DataSnapshot read(String path) {
        final DataSnapshot[] snapshot = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                snapshot[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return snapshot[0];
    }

    /** The other device invites this player: a room under friends_match/rooms/{uid}. */
    private static MatchRoom invitationTo(String uid, String fromUid, String fromName) {
        // push() makes a new unique child key, which also serves as the room id.
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("friends_match/rooms/" + uid).push();
        MatchRoom room = new MatchRoom(new PlayerInfo.Builder().uid(fromUid).playerName(fromName).build(), ref.getKey(), "game-" + fromUid, -1, null);
        // The first mover is set before the room is written: the owner here, the joiner for shared
        // rooms.
        room.decideTurn(MatchRoom.FIRST_TURN_OWNER);
        ref.setValue(room);
        return room;
    }

    /** The other device shares a room by link: friends_match/sharing_room/{id}. */
    private static MatchRoom sharedRoomOf(String ownerUid, String ownerName) {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("friends_match/sharing_room").push();
        MatchRoom room = new MatchRoom(new PlayerInfo.Builder().uid(ownerUid).playerName(ownerName).build(), ref.getKey(), "game-" + ownerUid, -1, null);
        room.decideTurn(MatchRoom.FIRST_TURN_JOINER);
        ref.setValue(room);
        return room;
    }

    /**
     * Opens the shared-room screen directly with a room_id extra. It must finish with result code
     * 102 and toast the given message.
     */
    private void assertRefused(String roomId, int message) {
        Intent intent = new Intent(app, SharedRoomActivity.class).putExtra("room_id", roomId);
        Activity sharedRoom = Robolectric.buildActivity(SharedRoomActivity.class, intent).setup().get();
        idle();
        assertTrue(sharedRoom.isFinishing());
        assertEquals(102, shadowOf(sharedRoom).getResultCode());
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Checks that the screen closed with RESULT_OK and returned the room under match_room_id, and
     * hands back the result for further checks.
     */
    private static Intent assertFinishedOk(Activity activity, String roomId) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(roomId, result.getStringExtra("match_room_id"));
        return result;
    }

    /** The dashboard turns the returned room into the online game. */
    private static void assertGameStarted(Activity dashboard, ShadowActivity.IntentForResult opened, Intent result) {
        // The result is delivered as onActivityResult would deliver it. The dashboard must then
        // start the game screen with the same room id.
        shadowOf(dashboard).receiveResult(opened.intent, Activity.RESULT_OK, result);
        Intent game = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(OnlineGamePlayActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(result.getStringExtra("match_room_id"), game.getStringExtra("match_room_id"));
    }

    /**
     * Builds a push as the service receives it: the whole message as JSON under the data key
     * "message", with extras.my_uid only when a sender is given.
     */
    private static RemoteMessage push(int id, String channel, String path, String senderUid) {
        Map<String, Object> message = new HashMap<>();
        message.put("notificationId", id);
        message.put("channelId", channel);
        message.put("title", "Hello");
        message.put("body", "Body");
        message.put("path", path);
        if (senderUid != null) {
            Map<String, Object> extras = new HashMap<>();
            extras.put("my_uid", senderUid);
            message.put("extras", extras);
        }
        Map<String, String> data = new HashMap<>();
        data.put("message", new Gson().toJson(message));
        return new RemoteMessage("sender", data);
    }

    /**
     * Every notification posted so far, read from the notification manager's shadow.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
