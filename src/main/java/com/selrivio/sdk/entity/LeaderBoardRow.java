/*
 * One entry as shown in a ranked list: rank, score, player id, name and image. Two rows are equal
 * when their uId matches, whatever their rank or score.
 */
package com.selrivio.sdk.entity;

public class LeaderBoardRow
{
	private int rank;
	private long score;
	private String uId;
	private String pName;
	private String img;


	public boolean equals(Object object)
	{
		if (object == this)
			return true;

		// uId must be set on this row, as it is dereferenced directly.
		return uId.equals(((LeaderBoardRow) object).getuId());
	}

	public String getImg()
	{
		return img;
	}

	public int getRank()
	{
		return rank;
	}

	public long getScore()
	{
		return score;
	}

	public String getpName()
	{
		return pName;
	}

	public String getuId()
	{
		return uId;
	}

	public void setImg(String img)
	{
		this.img = img;
	}

	public void setRank(int rank)
	{
		this.rank = rank;
	}

	public void setScore(long score)
	{
		this.score = score;
	}

	public void setpName(String pName)
	{
		this.pName = pName;
	}

	public void setuId(String uId)
	{
		this.uId = uId;
	}
}
