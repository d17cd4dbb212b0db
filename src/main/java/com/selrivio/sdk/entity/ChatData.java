package com.selrivio.sdk.entity;

/**
 * The current chat message of a GameRoomV2 and its sender.
 */
public class ChatData
{
	private String chatMessage;
	private String chatSenderId;

	public ChatData()
	{
	}

	public ChatData(String chatMessage, String chatSenderId)
	{
		this.chatMessage = chatMessage;
		this.chatSenderId = chatSenderId;
	}

	public String getChatMessage()
	{
		return chatMessage;
	}

	public String getChatSenderId()
	{
		return chatSenderId;
	}
}
