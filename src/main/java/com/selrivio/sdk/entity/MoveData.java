package com.selrivio.sdk.entity;

/**
 * The current move of a GameRoomV2: its body, sender, number and whether the receiver
 * acknowledged it.
 */
public class MoveData
{
	private String move;
	private String senderId;
	private boolean acknowledged;
	private int moveNum;

	public MoveData()
	{
	}

	public MoveData(String move, String senderId, boolean acknowledged, int moveNum)
	{
		this.move = move;
		this.senderId = senderId;
		this.acknowledged = acknowledged;
		this.moveNum = moveNum;
	}

	public String getMove()
	{
		return move;
	}

	public String getSenderId()
	{
		return senderId;
	}

	public boolean isAcknowledged()
	{
		return acknowledged;
	}

	public int getMoveNum()
	{
		return moveNum;
	}

	public void setAcknowledged(boolean acknowledged)
	{
		this.acknowledged = acknowledged;
	}
}
