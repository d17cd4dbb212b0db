/*
 * Holds a two-player room in which the latest chat and the latest move are each one object
 * (ChatData, MoveData), along with owner and joiner info, the active flag and the quitter id.
 * Creation time goes out as a server timestamp placeholder and comes back as a Long.
 */
package com.selrivio.sdk.entity;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.Map;

public class GameRoomV2
{
	private ChatData currentChat;
	private MoveData currentMove;
	private String quitterId;

	private PlayerInfo ownerPlayerInfo;
	private PlayerInfo joinerPlayerInfo;
	private boolean isActive;

	//timestamp
	private Long creationTime;

	@Exclude
	public Long getCreationDateLong()
	{
		return creationTime;
	}

	public Map<String, String> getCreationTime()
	{
		// The database stores its server time in place of this placeholder on write; on read
		// setCreationTime receives the number, and getCreationDateLong returns it.
		return ServerValue.TIMESTAMP;
	}

	public GameRoomV2()
	{
	}

	public ChatData getCurrentChat()
	{
		return currentChat;
	}

	public MoveData getCurrentMove()
	{
		return currentMove;
	}

	public PlayerInfo getJoinerPlayerInfo()
	{
		return joinerPlayerInfo;
	}

	public PlayerInfo getOwnerPlayerInfo()
	{
		return ownerPlayerInfo;
	}

	public String getQuitterId()
	{
		return quitterId;
	}

	public boolean isActive()
	{
		return isActive;
	}

	/**
	 * Sets the flag and the quitter in one call, so marking a room inactive can name who left.
	 */
	public void setActive(boolean active, String quitterId)
	{
		isActive = active;
		this.quitterId = quitterId;
	}

	public void setCreationTime(Long creationTime)
	{
		this.creationTime = creationTime;
	}

	public void setCurrentChat(ChatData currentChat)
	{
		this.currentChat = currentChat;
	}

	public void setCurrentMove(MoveData currentMove)
	{
		this.currentMove = currentMove;
	}

	public void setJoinerPlayerInfo(PlayerInfo joinerPlayerInfo)
	{
		this.joinerPlayerInfo = joinerPlayerInfo;
	}

	public void setOwnerPlayerInfo(PlayerInfo ownerPlayerInfo)
	{
		this.ownerPlayerInfo = ownerPlayerInfo;
	}

	public void setQuitterId(String quitterId)
	{
		this.quitterId = quitterId;
	}

	public GameRoomV2(PlayerInfo owner, PlayerInfo joiner)
	{
		this.ownerPlayerInfo = owner;
		this.joinerPlayerInfo = joiner;
		// Only this constructor marks the room active; the empty one, which the database mapper
		// needs, leaves the flag false until the stored value is set.
		isActive = true;
	}

	public void setActive(boolean active)
	{
		isActive = active;
	}
}
