/*
 * Holds a two-player room as a database object: owner and joiner info, the latest move and chat
 * line with their senders, and active and quitter status. Two-argument setters change a value
 * together with its sender or quitter, while the one-argument setters pair with the getters for
 * the database mapper. Creation time goes out as a server timestamp placeholder and comes back as
 * a number.
 */
package com.selrivio.sdk.entity;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.Map;

public class GameRoom
{

	private String senderId;
	private String chatSenderId;
	private String moveBody;
	private String chatMessage;
	private String quitterId;


	private PlayerInfo ownerPlayerInfo;
	private PlayerInfo joinerPlayerInfo;
	private boolean isAcknowledged;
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
		// On write the database puts its own server clock value in place of this placeholder; on
		// read that number arrives through setCreationTime and getCreationDateLong returns it.
		return ServerValue.TIMESTAMP;
	}

	public GameRoom()
	{
	}

	public String getChatMessage()
	{
		return chatMessage;
	}

	public String getChatSenderId()
	{
		return chatSenderId;
	}

	public PlayerInfo getJoinerPlayerInfo()
	{
		return joinerPlayerInfo;
	}

	public String getMoveBody()
	{
		return moveBody;
	}

	public PlayerInfo getOwnerPlayerInfo()
	{
		return ownerPlayerInfo;
	}

	public String getQuitterId()
	{
		return quitterId;
	}

	public String getSenderId()
	{
		return senderId;
	}

	public boolean isAcknowledged()
	{
		return isAcknowledged;
	}

	public boolean isActive()
	{
		return isActive;
	}

	public void setAcknowledged(boolean acknowledged)
	{
		isAcknowledged = acknowledged;
	}

	public void setActive(boolean active, String quitterId)
	{
		isActive = active;
		this.quitterId = quitterId;
	}

	public void setChatMessage(String senderId, String message)
	{
		this.chatSenderId = senderId;
		this.chatMessage = message;
	}

	public void setChatSenderId(String chatSenderId)
	{
		this.chatSenderId = chatSenderId;
	}

	public void setCreationTime(Long creationTime)
	{
		this.creationTime = creationTime;
	}

	public void setJoinerPlayerInfo(PlayerInfo joinerPlayerInfo)
	{
		this.joinerPlayerInfo = joinerPlayerInfo;
	}

	public void setMoveBody(String senderId,String moveBody)
	{
		this.senderId = senderId;
		this.moveBody = moveBody;
		// A move set through this method clears the acknowledgement, so the flag refers to that
		// move until setAcknowledged(true) is called again.
		isAcknowledged = false;
	}

	public void setOwnerPlayerInfo(PlayerInfo ownerPlayerInfo)
	{
		this.ownerPlayerInfo = ownerPlayerInfo;
	}

	public void setQuitterId(String quitterId)
	{
		this.quitterId = quitterId;
	}

	public void setSenderId(String senderId)
	{
		this.senderId = senderId;
	}

	public GameRoom(PlayerInfo owner, PlayerInfo joiner)
	{
		this.ownerPlayerInfo = owner;
		this.joinerPlayerInfo = joiner;
		// Only this constructor starts a room active; the empty one leaves the flag false until it
		// is set.
		isActive = true;
	}

	public void setActive(boolean active)
	{
		isActive = active;
	}

	public void setChatMessage(String chatMessage)
	{
		this.chatMessage = chatMessage;
	}

	public void setMoveBody(String moveBody)
	{
		this.moveBody = moveBody;
	}

}
