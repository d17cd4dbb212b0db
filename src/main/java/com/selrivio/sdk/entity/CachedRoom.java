package com.selrivio.sdk.entity;

/**
 * The last quick match room this device created, kept as JSON in the
 * pref_last_saved_quick_match_room preference so SelriVioSDK.deleteExpiredRooms can remove it.
 */
public class CachedRoom
{
	private String roomId;
	private int gameVariant;

	public CachedRoom(String roomId, int gameVariant)
	{
		this.roomId = roomId;
		this.gameVariant = gameVariant;
	}

	public String getRoomId()
	{
		return roomId;
	}

	public int getGameVariant()
	{
		return gameVariant;
	}
}
