package com.selrivio.sdk.client;

/**
 * Marker for the SDK's clients (UserClient, LeaderboardClient, AchievementsClient).
 */
public interface Client {
}
