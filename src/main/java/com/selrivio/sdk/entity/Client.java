/*
 * Holds, for each supported game, the fixed settings the SDK reads: leaderboard ids per period and
 * variant, invite and join links, share and note texts, login and reward flags, minimum app
 * versions, and notification channel and group names. Each enum constant overrides every abstract
 * method, either with constants or with small branches on the game variant, draw result or
 * channel. The text getters load string resources through SelriVioSDK's app context each time they
 * are called, so that context must be available before they run. A static map keyed by the numeric
 * id lets valueOf(int) turn a stored id back into a constant, and class loading fails if two
 * constants share an id.
 */
package com.selrivio.sdk.entity;

import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.R;
import com.selrivio.sdk.notification.SDKNotificationChannel;
import com.selrivio.sdk.notification.SDKNotificationGroup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each constant passes a numeric id and a display description to the constructor and gives its own
 * body for every abstract method below; the ids run 1 through 8 and must stay unique, because the
 * static block rejects duplicates.
 */
public enum Client {
    /**
     * Single-variant game: every variant argument is ignored and each lookup returns one fixed
     * value, so any int may be passed.
     */
    FOUR_IN_A_ROW(1, "Four In A Row") {

        @Override
        public List<Integer> gameVariantList() {
            // Arrays.asList builds a new fixed-size list on each call, so add or remove on it
            // throws UnsupportedOperationException; here it holds only defaultGameVariant(), that
            // is [-1].
            return Arrays.asList(defaultGameVariant());
        }

        @Override
        public int defaultGameVariant() {
            // ALIGN_IT_2 and SIXTEEN_BEAD also use -1 as their default, and their branches compare
            // incoming variants against it.
            return -1;
        }

        @Override
        public String weeklyLeaderboardId(int gameVariant) {
            // Matches the single entry of weeklyLeaderboardIds, so the per-variant lookup and the
            // full list agree.
            return "fourinarow_weekly";
        }

        @Override
        public List<String> weeklyLeaderboardIds() {
            return Arrays.asList("fourinarow_weekly");
        }

        @Override
        public String monthlyLeaderboardId(int gameVariant) {
            return "fourinarow_monthly";
        }

        @Override
        public List<String> monthlyLeaderboardIds() {
            return Arrays.asList("fourinarow_monthly");
        }

        @Override
        public String leaderboardId(int gameVariant) {
            // The lifetime id is repeated verbatim in lifeTimeLeaderboardIds; changing one without
            // the other breaks that match.
            return "CgkI_6egpaYFEAIQAQ";
        }

        @Override
        public List<String> lifeTimeLeaderboardIds() {
            return Arrays.asList("CgkI_6egpaYFEAIQAQ");
        }

        @Override
        public boolean canShowForRewardPointsInLogin() {
            // True here; THREE_MEN_MORRIS and MANCALA return false.
            return true;
        }

        @Override
        public String drawText(SDKGameResultMethod result) {
            // Empty text means no game-specific draw message; only CHESS returns non-empty draw
            // text for some results.
            return "";
        }

        @Override
        public boolean isFBLoginEnabled() {
            return true;
        }

        @Override
        public String roomShareUrl(int gameVariant) {
            // The variant argument is ignored, so every variant gets the same invite link.
            return "https://4inarow.alignitgames.com/onlineinvite";
        }

        @Override
        public String sharableRoomUrl(int noOfRowsOrPlayer, String roomId) {
            // The first argument is unused here, and roomId is appended as is with no URL
            // encoding; a null roomId yields the literal text null at the end of the link.
            return  "https://4inarow.alignitgames.com/join?rid=" + roomId;
        }

        @Override
        public String roomShareText(int gameVariant) {
            // The string is resolved from SelriVioSDK's app context on every call, so the text
            // follows that context's current resources.
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.fourinarow_online_text);
        }

        @Override
        public String createRoomNoteText(int gameVariant) {
            // Every constant except SIXTEEN_BEAD uses this shared resource and its invite-code
            // sibling; SIXTEEN_BEAD uses the _v2 resources.
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.sdk_join_room_code);
        }

        @Override
        public String sharableRoomNoteText(int gameVariant) {
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.sdk_join_invite_code);
        }

        @Override
        public boolean showGameVariant() {
            return false;
        }

        @Override
        public String inAppNotifications() {
            // The notification resource differs per game and is loaded on each call, not cached.
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.fourinarow_notification);
        }

        @Override
        public String inAppNotificationsOrder() {
            // Returned as a fixed string shaped like a JSON array rather than as a list; every
            // constant returns this same text.
            return "[1,2,3]";
        }

        @Override
        public int minSupportedAppVersion(int gameVariant) {
            // Zero places no minimum on the app version; only SIXTEEN_BEAD and CHECKERS raise it
            // for some variants.
            return 0;
        }

        @Override
        public int minSupportedSDKVersionRematch() {
            // Every constant returns 41.
            return 41;
        }

        @Override
        public String notificationChannelId(SDKNotificationChannel channel) {
            // A switch on an enum reads the value's ordinal, so a null channel throws
            // NullPointerException; any channel other than ONLINE_INVITE falls to the default id.
            switch (channel) {
                case ONLINE_INVITE:
                    return "selrivio_connect_4_online_invite";
                default:
                    return "selrivio_connect_4_default";
            }
        }

        @Override
        public String notificationChannelName(SDKNotificationChannel channel) {
            // Names and descriptions are fixed English text rather than resources and are the same
            // for every game; only the channel and group ids carry a per-game part.
            switch (channel) {
                case ONLINE_INVITE:
                    return "Online Invitations";
                default:
                    return "Default Notifications";
            }
        }

        @Override
        public String notificationChannelDescription(SDKNotificationChannel channel) {
            switch (channel) {
                case ONLINE_INVITE:
                    return "Online Invitations";
                default:
                    return "Default Notifications";
            }
        }

        @Override
        public String notificationGroupId(SDKNotificationGroup group) {
            // The group argument is ignored, so every group maps to this one id and a null group
            // is accepted.
            return "selrivio_connect_4_default_group";
        }

        @Override
        public String notificationGroupName(SDKNotificationGroup group) {
            return "Important Notifications Group";
        }
    },

    /**
     * Configured like FOUR_IN_A_ROW, with its own ids, links and texts, but with reward points and
     * FB login both turned off.
     */
    THREE_MEN_MORRIS(2, "Three Men Morris") {

        @Override
        public List<Integer> gameVariantList() {
            return Arrays.asList(defaultGameVariant());
        }

        @Override
        public int defaultGameVariant() {
            return -1;
        }

        @Override
        public String weeklyLeaderboardId(int gameVariant) {
            return "threebead_weekly";
        }

        @Override
        public List<String> weeklyLeaderboardIds() {
            return Arrays.asList("threebead_weekly");
        }

        @Override
        public String monthlyLeaderboardId(int gameVariant) {
            return "threebead_monthly";
        }

        @Override
        public List<String> monthlyLeaderboardIds() {
            return Arrays.asList("threebead_monthly");
        }

        @Override
        public String leaderboardId(int gameVariant) {
            return "CgkI9J_LgqoDEAIQAg";
        }

        @Override
        public List<String> lifeTimeLeaderboardIds() {
            return Arrays.asList("CgkI9J_LgqoDEAIQAg");
        }

        @Override
        public boolean canShowForRewardPointsInLogin() {
            return false;
        }

        @Override
        public String drawText(SDKGameResultMethod result) {
            return "";
        }

        @Override
        public boolean isFBLoginEnabled() {
            return false;
        }

        @Override
        public String roomShareUrl(int gameVariant) {
            return "https://threebead.alignitgames.com/onlineinvite";
        }

        @Override
        public String sharableRoomUrl(int noOfRowsOrPlayer, String roomId) {
            // Same pattern as the other single-link games: the first argument is ignored and
            // roomId is appended unencoded.
            return  "https://threebead.alignitgames.com/join?rid=" + roomId;
        }

        @Override
        public String roomShareText(int gameVariant) {
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.threemenmorris_online_text);
        }

        @Override
        public String createRoomNoteText(int gameVariant) {
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.sdk_join_room_code);
        }

        @Override
        public String sharableRoomNoteText(int gameVariant) {
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.sdk_join_invite_code);
        }

        @Override
        public boolean showGameVariant() {
            return false;
        }

        @Override
        public String inAppNotifications() {
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.threemenmorris_notification);
        }

        @Override
        public String inAppNotificationsOrder() {
            return "[1,2,3]";
        }

        @Override
        public int minSupportedAppVersion(int gameVariant) {
            return 0;
        }

        @Override
        public int minSupportedSDKVersionRematch() {
            return 41;
        }

        @Override
        public String notificationChannelId(SDKNotificationChannel channel) {
            switch (channel) {
                case ONLINE_INVITE:
                    // The per-game part of the id keeps this game's channels apart from the other
                    // constants' channels.
                    return "selrivio_threebead_online_invite";
                default:
                    return "selrivio_threebead_default";
            }
        }

        @Override
        public String notificationChannelName(SDKNotificationChannel channel) {
            switch (channel) {
                case ONLINE_INVITE:
                    return "Online Invitations";
                default:
                    return "Default Notifications";
            }
        }

        @Override
        public String notificationChannelDescription(SDKNotificationChannel channel) {
            switch (channel) {
                case ONLINE_INVITE:
                    return "Online Invitations";
                default:
                    return "Default Notifications";
            }
        }

        @Override
        public String notificationGroupId(SDKNotificationGroup group) {
            // The group argument is ignored; every group maps to one id.
            return "selrivio_threebead_default_group";
        }

        @Override
        public String notificationGroupName(SDKNotificationGroup group) {
            return "Important Notifications Group";
        }
    },
   
    /**
     * The only constant whose leaderboards and links split by variant: -1 selects the twelve_men
     * set, and any other value, including 1 or an unlisted number, selects the nine_men set.
     */
    ALIGN_IT_2(3, "Align It 2") {

        @Override
        public List<Integer> gameVariantList() {
            // Order is [1, -1], with the default last, while the leaderboard id lists below start
            // with the default variant's id.
            return Arrays.asList(1, -1);
        }

        @Override
        public int defaultGameVariant() {
            return -1;
        }

        @Override
        public String weeklyLeaderboardId(int gameVariant) {
            // Example: weeklyLeaderboardId(-1) gives twelve_men_weekly, while
            // weeklyLeaderboardId(1) or weeklyLeaderboardId(7) gives nine_men_weekly.
            return gameVariant == defaultGameVariant() ? "twelve_men_weekly" : "nine_men_weekly";
        }

        @Override
        public List<String> weeklyLeaderboardIds() {
            return Arrays.asList("twelve_men_weekly", "nine_men_weekly");
        }

        @Override
        public String monthlyLeaderboardId(int gameVariant) {
            // Example: monthlyLeaderboardId(-1) gives twelve_men_monthly, and any other variant
            // gives nine_men_monthly.
            return gameVariant == defaultGameVariant() ? "twelve_men_monthly" : "nine_men_monthly";
        }

        @Override
        public List<String> monthlyLeaderboardIds() {
            return Arrays.asList("twelve_men_monthly", "nine_men_monthly");
        }

        @Override
        public String leaderboardId(int gameVariant) {
            // Same split as the weekly and monthly ids: the first string serves -1 and the second
            // every other variant.
            return gameVariant == defaultGameVariant() ? "CgkInu3k4OwLEAIQAA" : "CgpTrg0q9UrVNUEHLk";
        }

        @Override
        public List<String> lifeTimeLeaderboardIds() {
            // Order matches weeklyLeaderboardIds and monthlyLeaderboardIds, with the default
            // variant's id first.
            return Arrays.asList("CgkInu3k4OwLEAIQAA", "CgpTrg0q9UrVNUEHLk");
        }

        @Override
        public boolean canShowForRewardPointsInLogin() {
            return true;
        }

        @Override
        public String drawText(SDKGameResultMethod result) {
            return "";
        }

        @Override
        public boolean isFBLoginEnabled() {
            return true;
        }

        @Override
        public String roomShareUrl(int gameVariant) {
            // Example: roomShareUrl(-1) returns the onlineinvite link, and roomShareUrl(1) returns
            // the ninemenonlineinvite link.
            return gameVariant == defaultGameVariant() ?
                    "https://selrivio.alignitgames.com/onlineinvite" :
                    "https://selrivio.alignitgames.com/ninemenonlineinvite";
        }

        @Override
        public String sharableRoomUrl(int gameVariant, String roomId) {
            // Here the first argument is treated as a game variant: -1 builds a join link and
            // anything else a ninemenjoin link, each with roomId appended unencoded.
            return gameVariant == defaultGameVariant() ?
                    "https://selrivio.alignitgames.com/join?rid=" + roomId :
                    "https://selrivio.alignitgames.com/ninemenjoin?rid=" + roomId;
        }

        @Override
        public String roomShareText(int gameVariant) {
            // Both variants share this text; only the links differ by variant.
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.selrivio_online_text);
        }

        @Override
        public String createRoomNoteText(int gameVariant) {
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.sdk_join_room_code);
        }

        @Override
        public String sharableRoomNoteText(int gameVariant) {
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.sdk_join_invite_code);
        }

        @Override
        public boolean showGameVariant() {
            // Returns false although gameVariantList has two entries, so this flag is not derived
            // from the list size.
            return false;
        }

        @Override
        public String inAppNotifications() {
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.selrivio_notification);
        }

        @Override
        public String inAppNotificationsOrder() {
            return "[1,2,3]";
        }

        @Override
        public int minSupportedAppVersion(int gameVariant) {
            // Zero for both variants.
            return 0;
        }

        @Override
        public int minSupportedSDKVersionRematch() {
            return 41;
        }

        @Override
        public String notificationChannelId(SDKNotificationChannel channel) {
            switch (channel) {
                case ONLINE_INVITE:
                    return "selrivio_game_online_invite";
                default:
                    return "selrivio_game_default";
            }
        }

        @Override
        public String notificationChannelName(SDKNotificationChannel channel) {
            switch (channel) {
                case ONLINE_INVITE:
                    return "Online Invitations";
                default:
                    return "Default Notifications";
            }
        }

        @Override
        public String notificationChannelDescription(SDKNotificationChannel channel) {
            switch (channel) {
                case ONLINE_INVITE:
                    return "Online Invitations";
                default:
                    return "Default Notifications";
            }
        }

        @Override
        public String notificationGroupId(SDKNotificationGroup group) {
            return "selrivio_2_default_group";
        }

        @Override
        public String notificationGroupName(SDKNotificationGroup group) {
            return "Important Notifications Group";
        }
    },

    /**
     * Two variants, -1 and 2, share one set of leaderboards and links; the variant changes only
     * the share text and the minimum app version.
     */
    SIXTEEN_BEAD(4, "16 Bead") {

        @Override
        public List<Integer> gameVariantList() {
            // The default -1 is listed first, then variant 2.
            return Arrays.asList(-1, 2);
        }

        @Override
        public int defaultGameVariant() {
            return -1;
        }

        @Override
        public String weeklyLeaderboardId(int gameVariant) {
            // Both variants report to the same weekly board, and likewise to single monthly and
            // lifetime boards below.
            return "sixteen_bead_weekly";
        }

        @Override
        public List<String> weeklyLeaderboardIds() {
            return Arrays.asList("sixteen_bead_weekly");
        }

        @Override
        public String monthlyLeaderboardId(int gameVariant) {
            return "sixteen_bead_monthly";
        }

        @Override
        public List<String> monthlyLeaderboardIds() {
            return Arrays.asList("sixteen_bead_monthly");
        }

        @Override
        public String leaderboardId(int gameVariant) {
            return "CgkIjYrm_-4TEAIQBA";
        }

        @Override
        public List<String> lifeTimeLeaderboardIds() {
            return Arrays.asList("CgkIjYrm_-4TEAIQBA");
        }

        @Override
        public boolean canShowForRewardPointsInLogin() {
            return true;
        }

        @Override
        public String drawText(SDKGameResultMethod result) {
            return "";
        }

        @Override
        public boolean isFBLoginEnabled() {
            return true;
        }

        @Override
        public String roomShareUrl(int gameVariant) {
            // One invite link serves both variants.
            return "https://bead16.alignitgames.com/onlineinvite";
        }

        @Override
        public String sharableRoomUrl(int noOfRowsOrPlayer, String roomId) {
            return  "https://bead16.alignitgames.com/join?rid=" + roomId;
        }

        @Override
        public String roomShareText(int gameVariant) {
            // Only variant 2 gets the 12 share text; -1 and any other value fall to the default
            // text.
            if (gameVariant == 2) {
                return SelriVioSDK.getInstance().getAppContext().getString(R.string.sixteenbead_12_online_text);
            } else {
                return SelriVioSDK.getInstance().getAppContext().getString(R.string.sixteenbead_online_text);
            }
        }

        @Override
        public String createRoomNoteText(int _gameVariant) {
            // Uses the _v2 room-code resource, unlike every other constant.
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.sdk_join_room_code_v2);
        }

        @Override
        public String sharableRoomNoteText(int _gameVariant) {
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.sdk_join_invite_code_v2);
        }

        @Override
        public boolean showGameVariant() {
            // True, and gameVariantList here has two entries to choose from.
            return true;
        }

        @Override
        public String inAppNotifications() {
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.sixteenbead_notification);
        }

        @Override
        public String inAppNotificationsOrder() {
            return "[1,2,3]";
        }

        // Example: minSupportedAppVersion(-1) is 0 and minSupportedAppVersion(2) is 30; an
        // unlisted variant such as 5 also gets 30, because only -1 is exempt.
        @Override
        public int minSupportedAppVersion(int gameVariant) {
            // Only the default variant is supported by every app version
            return gameVariant == -1 ? 0 : 30;
        }

        @Override
        public int minSupportedSDKVersionRematch() {
            return 41;
        }

        @Override
        public String notificationChannelId(SDKNotificationChannel channel) {
            switch (channel) {
                case ONLINE_INVITE:
                    return "selrivio_16_bead_online_invite";
                default:
                    return "selrivio_16_bead_default";
            }
        }

        @Override
        public String notificationChannelName(SDKNotificationChannel channel) {
            switch (channel) {
                case ONLINE_INVITE:
                    return "Online Invitations";
                default:
                    return "Default Notifications";
            }
        }

        @Override
        public String notificationChannelDescription(SDKNotificationChannel channel) {
            switch (channel) {
                case ONLINE_INVITE:
                    return "Online Invitations";
                default:
                    return "Default Notifications";
            }
        }

        @Override
        public String notificationGroupId(SDKNotificationGroup group) {
            return "selrivio_16_bead_default_group";
        }

        @Override
        public String notificationGroupName(SDKNotificationGroup group) {
            return "Important Notifications Group";
        }
    },

    /**
     * Single-variant game with reward points and FB login off, like THREE_MEN_MORRIS.
     */
    MANCALA(5, "Mancala") {

        @Override
        public List<Integer> gameVariantList() {
            return Arrays.asList(defaultGameVariant());
        }

        @Override
        public int defaultGameVariant() {
            return -1;
        }

        @Override
        public String weeklyLeaderboardId(int gameVariant) {
            return "mancala_weekly";
        }

        @Override
        public List<String> weeklyLeaderboardIds() {
            return Arrays.asList("mancala_weekly");
        }

        @Override
        public String monthlyLeaderboardId(int gameVariant) {
            return "mancala_monthly";
        }

        @Override
        public List<String> monthlyLeaderboardIds() {
            return Arrays.asList("mancala_monthly");
        }

        @Override
        public String leaderboardId(int gameVariant) {
            return "CgkI746m_ZoMEAIQAQ";
        }

        @Override
        public List<String> lifeTimeLeaderboardIds() {
            return Arrays.asList("CgkI746m_ZoMEAIQAQ");
        }

        @Override
        public boolean canShowForRewardPointsInLogin() {
            return false;
        }

        @Override
        public String drawText(SDKGameResultMethod result) {
            return "";
        }

        @Override
        public boolean isFBLoginEnabled() {
            return false;
        }

        @Override
        public String roomShareUrl(int gameVariant) {
            return "https://mancala.alignitgames.com/onlineinvite";
        }

        @Override
        public String sharableRoomUrl(int noOfRowsOrPlayer, String roomId) {
            return  "https://mancala.alignitgames.com/join?rid=" + roomId;
        }

        @Override
        public String roomShareText(int gameVariant) {
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.mancala_online_text);
        }

        // The underscored parameter is the same int argument as elsewhere and is ignored.
        @Override
        public String createRoomNoteText(int _gameVariant) {
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.sdk_join_room_code);
        }

        @Override
        public String sharableRoomNoteText(int _gameVariant) {
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.sdk_join_invite_code);
        }

        @Override
        public boolean showGameVariant() {
            return false;
        }

        @Override
        public String inAppNotifications() {
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.mancala_notification);
        }

        @Override
        public String inAppNotificationsOrder() {
            return "[1,2,3]";
        }

        @Override
        public int minSupportedAppVersion(int gameVariant) {
            return 0;
        }

        @Override
        public int minSupportedSDKVersionRematch() {
            return 41;
        }

        @Override
        public String notificationChannelId(SDKNotificationChannel channel) {
            switch (channel) {
                case ONLINE_INVITE:
                    return "selrivio_mancala_online_invite";
                default:
                    return "selrivio_mancala_default";
            }
        }

        @Override
        public String notificationChannelName(SDKNotificationChannel channel) {
            switch (channel) {
                case ONLINE_INVITE:
                    return "Online Invitations";
                default:
                    return "Default Notifications";
            }
        }

        @Override
        public String notificationChannelDescription(SDKNotificationChannel channel) {
            switch (channel) {
                case ONLINE_INVITE:
                    return "Online Invitations";
                default:
                    return "Default Notifications";
            }
        }

        @Override
        public String notificationGroupId(SDKNotificationGroup group) {
            return "selrivio_mancala_default_group";
        }

        @Override
        public String notificationGroupName(SDKNotificationGroup group) {
            return "Important Notifications Group";
        }
    },

    /**
     * The default variant is 1 and the list holds only [1], yet showGameVariant is true and
     * minSupportedAppVersion branches on values above 14; the methods accept any int, not just
     * listed variants.
     */
    CHECKERS(6, "Checkers") {

        @Override
        public List<Integer> gameVariantList() {
            return Arrays.asList(defaultGameVariant());
        }

        @Override
        public int defaultGameVariant() {
            // Unlike the first five constants, the default is 1 rather than -1.
            return 1;
        }

        @Override
        public String weeklyLeaderboardId(int gameVariant) {
            return "checkers_weekly";
        }

        @Override
        public List<String> weeklyLeaderboardIds() {
            return Arrays.asList("checkers_weekly");
        }

        @Override
        public String monthlyLeaderboardId(int gameVariant) {
            return "checkers_monthly";
        }

        @Override
        public List<String> monthlyLeaderboardIds() {
            return Arrays.asList("checkers_monthly");
        }

        @Override
        public String leaderboardId(int gameVariant) {
            return "CgkIxMeR8rQKEAIQAA";
        }

        @Override
        public List<String> lifeTimeLeaderboardIds() {
            return Arrays.asList("CgkIxMeR8rQKEAIQAA");
        }

        @Override
        public boolean canShowForRewardPointsInLogin() {
            return true;
        }

        @Override
        public String drawText(SDKGameResultMethod result) {
            return "";
        }

        @Override
        public boolean isFBLoginEnabled() {
            return true;
        }

        @Override
        public String roomShareUrl(int gameVariant) {
            return "https://checkers.alignitgames.com/onlineinvite";
        }

        @Override
        public String sharableRoomUrl(int gameVariant, String roomId) {
            // The variant argument is ignored; every variant shares one join link with roomId
            // appended unencoded.
            return  "https://checkers.alignitgames.com/join?rid=" + roomId;
        }

        @Override
        public String roomShareText(int gameVariant) {
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.checkers_online_text);
        }

        @Override
        public String createRoomNoteText(int gameVariant) {
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.sdk_join_room_code);
        }

        @Override
        public String sharableRoomNoteText(int gameVariant) {
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.sdk_join_invite_code);
        }

        @Override
        public boolean showGameVariant() {
            // True even though gameVariantList holds a single entry.
            return true;
        }

        @Override
        public String inAppNotifications() {
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.checkers_notification);
        }

        @Override
        public String inAppNotificationsOrder() {
            return "[1,2,3]";
        }

        // Example: 1, the default, and 14 give 0, while 15 or 30 give 27; negative values give 0.
        @Override
        public int minSupportedAppVersion(int gameVariant) {
            // Variants above 14 need app version 27
            return gameVariant > 14 ? 27 : 0;
        }

        @Override
        public int minSupportedSDKVersionRematch() {
            return 41;
        }

        @Override
        public String notificationChannelId(SDKNotificationChannel channel) {
            switch (channel) {
                case ONLINE_INVITE:
                    return "selrivio_checkers_online_invite";
                default:
                    return "selrivio_checkers_default";
            }
        }

        @Override
        public String notificationChannelName(SDKNotificationChannel channel) {
            switch (channel) {
                case ONLINE_INVITE:
                    return "Online Invitations";
                default:
                    return "Default Notifications";
            }
        }

        @Override
        public String notificationChannelDescription(SDKNotificationChannel channel) {
            switch (channel) {
                case ONLINE_INVITE:
                    return "Online Invitations";
                default:
                    return "Default Notifications";
            }
        }

        @Override
        public String notificationGroupId(SDKNotificationGroup group) {
            return "selrivio_checkers_default_group";
        }

        @Override
        public String notificationGroupName(SDKNotificationGroup group) {
            return "Important Notifications Group";
        }
    },

    /**
     * The only constant with non-empty draw texts, chosen by the kind of draw result.
     */
    CHESS(7, "Chess") {

        @Override
        public List<Integer> gameVariantList() {
            return Arrays.asList(defaultGameVariant());
        }

        @Override
        public int defaultGameVariant() {
            return 1;
        }

        @Override
        public String weeklyLeaderboardId(int gameVariant) {
            return "chess_weekly";
        }

        @Override
        public List<String> weeklyLeaderboardIds() {
            return Arrays.asList("chess_weekly");
        }

        @Override
        public String monthlyLeaderboardId(int gameVariant) {
            return "chess_monthly";
        }

        @Override
        public List<String> monthlyLeaderboardIds() {
            return Arrays.asList("chess_monthly");
        }

        @Override
        public String leaderboardId(int gameVariant) {
            // The same string is repeated in lifeTimeLeaderboardIds, as with every constant.
            return "chess_lifetime";
        }

        @Override
        public List<String> lifeTimeLeaderboardIds() {
            return Arrays.asList("chess_lifetime");
        }

        @Override
        public boolean canShowForRewardPointsInLogin() {
            return true;
        }

        @Override
        public String drawText(SDKGameResultMethod result) {
            // Each check compares identity with an enum constant, so a null result is never
            // dereferenced and ends at the empty string.
            if (result == SDKGameResultMethod.DRAW_MAX_MOVES_WITHOUT_SUCCESS) {
                return SelriVioSDK.getInstance().getAppContext().getString(R.string.chess_draw_50);
            }
            if (result == SDKGameResultMethod.DRAW_THREEFOLD_REPETITION) {
                return SelriVioSDK.getInstance().getAppContext().getString(R.string.chess_draw_rep);
            }
            if (result == SDKGameResultMethod.CHESS_DRAW_NO_MATE) {
                return SelriVioSDK.getInstance().getAppContext().getString(R.string.chess_draw_no_mate);
            }
            // Both player stalemate results map to the same chess_draw_stalemate text.
            if (result == SDKGameResultMethod.CHESS_PLAYER_ONE_STALEMATE) {
                return SelriVioSDK.getInstance().getAppContext().getString(R.string.chess_draw_stalemate);
            }
            if (result == SDKGameResultMethod.CHESS_PLAYER_TWO_STALEMATE) {
                return SelriVioSDK.getInstance().getAppContext().getString(R.string.chess_draw_stalemate);
            }
            // Any other result, including wins and draw kinds not listed above, gets empty text.
            return "";
        }

        @Override
        public boolean isFBLoginEnabled() {
            return false;
        }

        @Override
        public String roomShareUrl(int gameVariant) {
            return "https://chess.alignitgames.com/onlineinvite";
        }

        @Override
        public String sharableRoomUrl(int gameVariant, String roomId) {
            return  "https://chess.alignitgames.com/join?rid=" + roomId;
        }

        @Override
        public String roomShareText(int gameVariant) {
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.chess_online_text);
        }

        @Override
        public String createRoomNoteText(int gameVariant) {
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.sdk_join_room_code);
        }

        @Override
        public String sharableRoomNoteText(int gameVariant) {
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.sdk_join_invite_code);
        }

        @Override
        public boolean showGameVariant() {
            return false;
        }

        @Override
        public String inAppNotifications() {
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.chess_notification);
        }

        @Override
        public String inAppNotificationsOrder() {
            return "[1,2,3]";
        }

        @Override
        public int minSupportedAppVersion(int gameVariant) {
            return 0;
        }

        @Override
        public int minSupportedSDKVersionRematch() {
            return 41;
        }

        @Override
        public String notificationChannelId(SDKNotificationChannel channel) {
            switch (channel) {
                case ONLINE_INVITE:
                    return "selrivio_chess_online_invite";
                default:
                    return "selrivio_chess_default";
            }
        }

        @Override
        public String notificationChannelName(SDKNotificationChannel channel) {
            switch (channel) {
                case ONLINE_INVITE:
                    return "Online Invitations";
                default:
                    return "Default Notifications";
            }
        }

        @Override
        public String notificationChannelDescription(SDKNotificationChannel channel) {
            switch (channel) {
                case ONLINE_INVITE:
                    return "Online Invitations";
                default:
                    return "Default Notifications";
            }
        }

        @Override
        public String notificationGroupId(SDKNotificationGroup group) {
            return "selrivio_chess_default_group";
        }

        @Override
        public String notificationGroupName(SDKNotificationGroup group) {
            return "Important Notifications Group";
        }
    },


    /**
     * Default variant 1 with a single-entry variant list, yet showGameVariant returns true, as for
     * CHECKERS.
     */
    TIGER_AND_GOATS(8, "Tiger And Goats") {

        @Override
        public List<Integer> gameVariantList() {
            return Arrays.asList(defaultGameVariant());
        }

        @Override
        public int defaultGameVariant() {
            return 1;
        }

        @Override
        public String weeklyLeaderboardId(int gameVariant) {
            return "tigerandgoats_weekly";
        }

        @Override
        public List<String> weeklyLeaderboardIds() {
            return Arrays.asList("tigerandgoats_weekly");
        }

        @Override
        public String monthlyLeaderboardId(int gameVariant) {
            return "tigerandgoats_monthly";
        }

        @Override
        public List<String> monthlyLeaderboardIds() {
            return Arrays.asList("tigerandgoats_monthly");
        }

        @Override
        public String leaderboardId(int gameVariant) {
            return "tigerandgoats_lifetime";
        }

        @Override
        public List<String> lifeTimeLeaderboardIds() {
            return Arrays.asList("tigerandgoats_lifetime");
        }

        @Override
        public boolean canShowForRewardPointsInLogin() {
            return true;
        }

        @Override
        public String drawText(SDKGameResultMethod result) {
            return "";
        }

        @Override
        public boolean isFBLoginEnabled() {
            return false;
        }

        @Override
        public String roomShareUrl(int gameVariant) {
            return "https://baaghchal.alignitgames.com/onlineinvite";
        }

        @Override
        public String sharableRoomUrl(int gameVariant, String roomId) {
            return "https://baaghchal.alignitgames.com/join?rid=" + roomId;
        }

        @Override
        public String roomShareText(int gameVariant) {
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.tigerandgoats_online_text);
        }

        // The parameter name differs from the abstract method's, but it is the same int argument
        // and is ignored.
        @Override
        public String createRoomNoteText(int noOfRowsOrPlayer) {
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.sdk_join_room_code);
        }

        @Override
        public String sharableRoomNoteText(int noOfRowsOrPlayer) {
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.sdk_join_invite_code);
        }

        @Override
        public boolean showGameVariant() {
            // True with only one listed variant.
            return true;
        }

        @Override
        public String inAppNotifications() {
            return SelriVioSDK.getInstance().getAppContext().getString(R.string.tigerandgoats_notification);
        }

        @Override
        public String inAppNotificationsOrder() {
            return "[1,2,3]";
        }

        @Override
        public int minSupportedAppVersion(int gameVariant) {
            return 0;
        }

        @Override
        public int minSupportedSDKVersionRematch() {
            return 41;
        }

        @Override
        public String notificationChannelId(SDKNotificationChannel channel) {
            switch (channel) {
                case ONLINE_INVITE:
                    return "selrivio_tigerandgoats_online_invite";
                default:
                    return "selrivio_tigerandgoats_default";
            }
        }

        @Override
        public String notificationChannelName(SDKNotificationChannel channel) {
            switch (channel) {
                case ONLINE_INVITE:
                    return "Online Invitations";
                default:
                    return "Default Notifications";
            }
        }

        @Override
        public String notificationChannelDescription(SDKNotificationChannel channel) {
            switch (channel) {
                case ONLINE_INVITE:
                    return "Online Invitations";
                default:
                    return "Default Notifications";
            }
        }

        @Override
        public String notificationGroupId(SDKNotificationGroup group) {
            return "selrivio_tigerandgoats_default_group";
        }

        @Override
        public String notificationGroupName(SDKNotificationGroup group) {
            return "Important Notifications Group";
        }
    };
    /**
     * Set only by the constructor; no shown code changes it afterwards.
     */
    private String description;
    /**
     * Numeric key for the clients map and valueOf(int); it must be unique across constants or
     * class initialization fails.
     */
    private int id;

    /**
     * Returns the display string passed to the constructor, for example Chess for CHESS.
     */
    public String description() {
        return description;
    }

    /**
     * For every constant the list includes defaultGameVariant(), and each call builds a new
     * fixed-size list.
     */
    public abstract List<Integer> gameVariantList();
    /**
     * -1 for the first five constants, and 1 for CHECKERS, CHESS and TIGER_AND_GOATS.
     */
    public abstract int defaultGameVariant();

    /**
     * Stable numeric key that valueOf(int) maps back to the constant.
     */
    public int id() {
        return id;
    }

    // weekly, monthly, lifeTime
    public abstract String leaderboardId(int gameVariant);
    /**
     * For each constant, this list contains leaderboardId(v) for every variant v the constant
     * distinguishes.
     */
    public abstract List<String> lifeTimeLeaderboardIds();
    public abstract String weeklyLeaderboardId(int gameVariant);
    public abstract List<String> weeklyLeaderboardIds();
    public abstract String monthlyLeaderboardId(int gameVariant);
    public abstract List<String> monthlyLeaderboardIds();
    public abstract boolean canShowForRewardPointsInLogin();
    public abstract String drawText(SDKGameResultMethod result);
    public abstract boolean isFBLoginEnabled();
    public abstract String roomShareUrl(int gameVariant);
    /**
     * ALIGN_IT_2 compares the first argument with its default variant; the other constants ignore
     * it.
     */
    public abstract String sharableRoomUrl(int noOfRowsOrPlayer, String roomId);
    /**
     * Implementations load a string resource through SelriVioSDK's app context on each call.
     */
    public abstract String roomShareText(int gameVariant);
    public abstract String createRoomNoteText(int gameVariant);
    public abstract String sharableRoomNoteText(int gameVariant);
    public abstract boolean showGameVariant();
    public abstract String inAppNotifications();
    public abstract String inAppNotificationsOrder();
    /**
     * Zero means any app version; SIXTEEN_BEAD and CHECKERS return higher values for some
     * variants.
     */
    public abstract int minSupportedAppVersion(int gameVariant);
    public abstract int minSupportedSDKVersionRematch();
    /**
     * Implementations switch on the channel, so a null argument throws NullPointerException; group
     * methods ignore their argument.
     */
    public abstract String notificationChannelId(SDKNotificationChannel channel);
    public abstract String notificationChannelName(SDKNotificationChannel channel);
    public abstract String notificationChannelDescription(SDKNotificationChannel channel);
    public abstract String notificationGroupId(SDKNotificationGroup group);
    public abstract String notificationGroupName(SDKNotificationGroup group);

    /**
     * Filled once by the static block below. Enum constants are created before other static fields
     * are initialized, so the constructor cannot register itself here.
     */
    private static final Map<Integer, Client> clients = new HashMap<>();

    static {
        // values() yields constants in declaration order, so the first constant with a given id is
        // stored and a later duplicate triggers the exception.
        for (Client client : Client.values()) {
            // get() is enough to detect a taken id, because the loop never stores a null value.
            if (clients.get(client.id) != null) {
                // Thrown during class initialization, so the first use of Client fails with
                // ExceptionInInitializerError and later uses fail with NoClassDefFoundError.
                throw new RuntimeException("Duplicate id: "+client.id);
            }
            clients.put(client.id, client);
        }
    }

    /**
     * Overloads the compiler-generated valueOf(String). The int is boxed for the HashMap lookup,
     * and an unknown id such as 0 or 9 returns null rather than throwing.
     */
    public static Client valueOf(int id) {
        return clients.get(id);
    }

    /**
     * Enum constructors are implicitly private; each constant's body supplies the abstract
     * methods.
     */
    Client(int id, String desc) {
        this.id = id;
        this.description = desc;
    }
}
