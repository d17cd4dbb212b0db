/*
 * Describes a match request and its room: owner and joiner, the pending requester and intended
 * joiner, game id and variant, notification payload, who moves first, and a free-form extra map.
 * The five-argument constructor sets up an owner's room with the first turn undecided; decideTurn
 * later fixes it, either as given or at random. For the checkers client the variant as passed is
 * kept in extra, and getOpponentGameVariant prefers it over the folded gameVariant field. Creation
 * time goes out as a server timestamp placeholder and is read back as a long.
 */
package com.selrivio.sdk.entity;

import com.selrivio.sdk.SelriVioSDK;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class MatchRoom
{
	public static final String EXTRA_ROOM_VARIANT = "room_variant_v2";
	/**
	 * NOT_DECIDED means no first turn has been picked yet; 1 and 2 name the owner and the joiner.
	 */
	public static final int NOT_DECIDED = -1;
	public static final int FIRST_TURN_OWNER = 1;
	public static final int FIRST_TURN_JOINER = 2;

	private String roomId;
	private String gameId;
	private int gameVariant;
	private int firstTurn;

	private PlayerInfo ownerPlayerInfo;
	private PlayerInfo joinerPlayerInfo;

	private NotificationData notificationData;

	private PlayerInfo requester;
	private PlayerInfo toBeJoiner;

	private long creationTime;
	private Map<String, Object> extra;

	//timestamp
	public Map<String, String> getCreationTime()
	{
		// The database stores its own server time in place of this placeholder; on read the number
		// lands in setCreationTime and getCreationTimeLong returns it.
		return ServerValue.TIMESTAMP;
	}

	@Exclude
	public Long getCreationTimeLong()
	{
		return creationTime;
	}

	public void addRequester(PlayerInfo requester)
	{
		this.requester = requester;
	}

	public void decideTurn(int owner_joiner)
	{
		// Picks by parity of a SecureRandom int: in Java -7 % 2 is -1, not 0, so any odd value,
		// negative or not, gives the joiner and any even value gives the owner.
		if (owner_joiner == NOT_DECIDED)
		{
			int random = new SecureRandom().nextInt();
			if (random % 2 == 0)
			{
				firstTurn = FIRST_TURN_OWNER;
			}
			else
			{
				firstTurn = FIRST_TURN_JOINER;
			}
		}
		else
		{
			// Any other value is stored unchanged, with no check that it is 1 or 2.
			firstTurn = owner_joiner;
		}
	}

	@Override
	public boolean equals(Object object)
	{
		if (object instanceof MatchRoom)
		{
			MatchRoom roomCheck = (MatchRoom) object;

			// Each paired check treats two nulls as equal and one null as unequal. Room id, game
			// id, first turn, creation time, owner and joiner are compared; variant, extra,
			// notification data, requester and intended joiner are not.
			if (roomId != null || roomCheck.getRoomId() != null)
				if (roomId == null || !roomId.equals(roomCheck.getRoomId()))
					return false;

			if (gameId != null || roomCheck.getGameId() != null)
				if (gameId == null || !gameId.equals(roomCheck.getGameId()))
					return false;

			if (firstTurn != roomCheck.getFirstTurn() || creationTime != roomCheck.creationTime)
				return false;

			if (ownerPlayerInfo != null || roomCheck.getOwnerPlayerInfo() != null)
				if (ownerPlayerInfo == null || !ownerPlayerInfo.equals(roomCheck.getOwnerPlayerInfo()))
					return false;

			if (joinerPlayerInfo != null || roomCheck.getJoinerPlayerInfo() != null)
				if (joinerPlayerInfo == null || !joinerPlayerInfo.equals(roomCheck.getJoinerPlayerInfo()))
					return false;

			return true;
		}

		// Object identity, so any argument of another type, or null, gives false.
		return super.equals(object);
	}

	public Map<String, Object> getExtra()
	{
		return extra;
	}

	public int getFirstTurn()
	{
		return firstTurn;
	}

	public String getGameId()
	{
		return gameId;
	}

	public PlayerInfo getJoinerPlayerInfo()
	{
		return joinerPlayerInfo;
	}

	public NotificationData getNotificationData()
	{
		return notificationData;
	}

	public PlayerInfo getOwnerPlayerInfo()
	{
		return ownerPlayerInfo;
	}

	public PlayerInfo getRequester()
	{
		return requester;
	}

	public String getRoomId()
	{
		return roomId;
	}

	public PlayerInfo getToBeJoiner()
	{
		return toBeJoiner;
	}

	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
	}

	public void setExtra(Map<String, Object> extra)
	{
		this.extra = extra;
	}

	public void setGameId(String gameId)
	{
		this.gameId = gameId;
	}

	public void setJoinerPlayerInfo(PlayerInfo joinerPlayerInfo)
	{
		this.joinerPlayerInfo = joinerPlayerInfo;
	}

	public void setNotificationData(NotificationData notificationData)
	{
		this.notificationData = notificationData;
	}

	public void setOwnerPlayerInfo(PlayerInfo ownerPlayerInfo)
	{
		this.ownerPlayerInfo = ownerPlayerInfo;
	}

	public void setRoomId(String roomId)
	{
		this.roomId = roomId;
	}

	public void setToBeJoiner(PlayerInfo toBeJoiner)
	{
		this.toBeJoiner = toBeJoiner;
	}

	public MatchRoom()
	{
	}

	public MatchRoom(PlayerInfo ownerPlayerInfo, String roomId, String gameId, int gameVariant, NotificationData notificationData)
	{
		this.ownerPlayerInfo = ownerPlayerInfo;
		this.roomId = roomId;
		this.gameId = gameId;
		if (SelriVioSDK.getInstance().getClient() == Client.CHECKERS)
		{
			extra = new HashMap<>();
			// Stored before folding, so extra keeps the variant as passed (e.g. 20) while
			// gameVariant below becomes 6.
			extra.put(EXTRA_ROOM_VARIANT, gameVariant);
		}
		// variants 15..28 map back onto 1..14
		this.gameVariant = (gameVariant > 14 && gameVariant <= 28) ? gameVariant - 14 : gameVariant;
		this.notificationData = notificationData;
		// The turn stays undecided until decideTurn is called.
		firstTurn = NOT_DECIDED;
	}

	public int getGameVariant()
	{
		return gameVariant;
	}

	public void setGameVariant(int gameVariant)
	{
		this.gameVariant = gameVariant;
	}

	/**
	 * Excluded so this derived value is not written as its own property.
	 */
	@Exclude
	public int getOpponentGameVariant()
	{
		// Example: a checkers room built with variant 20 returns 20 here but 6 from
		// getGameVariant; for other clients, or when extra lacks the key, this returns
		// gameVariant.
		if (SelriVioSDK.getInstance().getClient() == Client.CHECKERS &&
			extra != null &&
			extra.containsKey(EXTRA_ROOM_VARIANT))
		{
			// the stored variant may come back either as Integer or as Long
			if (extra.get(EXTRA_ROOM_VARIANT) instanceof Integer)
			{
				return (int) extra.get(EXTRA_ROOM_VARIANT);
			}
			else
			{
				return (int) (long) extra.get(EXTRA_ROOM_VARIANT);
			}
		}
		else
		{
			return gameVariant;
		}
	}

}
