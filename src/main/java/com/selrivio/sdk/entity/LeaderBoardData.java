/*
 * Keeps one player's lifetime standing: win, loss and draw counts, total score, display name and
 * image, plus local flags for pending upload and guest migration. consume folds one finished
 * online game into the counters, merge adds another record's totals, and the Builder fills every
 * field in one step. equals and hashCode use the id alone.
 */
package com.selrivio.sdk.entity;

import com.google.firebase.firestore.Exclude;

public class LeaderBoardData
{
	/**
	 * Equals the name of the score property.
	 */
	public static final String SCORE_KEY = "score";

	private int wCnt, lCnt, dCnt;
	private long score;
	private String uId;
	private String id;
	private String pName;
	private String img;
	private boolean upSyncPending;
	private boolean guestRecordToMigrate;


	/**
	 * WIN adds one win and the game's score; LOSE adds one loss and no score; any other result
	 * counts as a draw and still adds the score. Example: at score 100 with 2 wins, a WIN worth 15
	 * gives 115 and 3 wins, while a LOSE worth 15 leaves the score at 100.
	 */
	public void consume(OnlinePendingScore onlinePendingScore)
	{
		if (onlinePendingScore.getGameResult() == SDKGameResult.WIN)
		{
			++wCnt;
			score += onlinePendingScore.getScore();
		}
		else if (onlinePendingScore.getGameResult() == SDKGameResult.LOSE)
		{
			++lCnt;
		}
		else
		{
			++dCnt;
			score += onlinePendingScore.getScore();
		}
	}

	public boolean equals(Object object)
	{
		if (object == this)
			return true;

		// The id of this record must be set, since it is dereferenced directly.
		return id.equals(((LeaderBoardData) object).getId());
	}

	/**
	 * From id alone, as equals.
	 */
	public int hashCode()
	{
		return id.hashCode();
	}

	public String getId()
	{
		return id;
	}

	public String getImg()
	{
		return img;
	}

	public long getScore()
	{
		return score;
	}

	public int getdCnt()
	{
		return dCnt;
	}

	public int getlCnt()
	{
		return lCnt;
	}

	public String getpName()
	{
		return pName;
	}

	public String getuId()
	{
		return uId;
	}

	public int getwCnt()
	{
		return wCnt;
	}

	/**
	 * Excluded from Firestore mapping, so the migration flag stays in memory and is not stored
	 * with the record.
	 */
	@Exclude
	public boolean isGuestRecordToMigrate()
	{
		return guestRecordToMigrate;
	}

	/**
	 * Sums the score and the three counters from the other record into this one; id, uId, name,
	 * image and flags of this record stay as they are, and the other record is not changed.
	 */
	public void merge(LeaderBoardData leaderBoardData)
	{
		this.score += leaderBoardData.score;
		this.wCnt += leaderBoardData.wCnt;
		this.dCnt += leaderBoardData.dCnt;
		this.lCnt += leaderBoardData.lCnt;
	}

	@Exclude
	public void setGuestRecordToMigrate(boolean guestRecordToMigrate)
	{
		this.guestRecordToMigrate = guestRecordToMigrate;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setImg(String img)
	{
		this.img = img;
	}

	public void setScore(long score)
	{
		this.score = score;
	}

	public void setUpSyncPending(boolean upSyncPending)
	{
		this.upSyncPending = upSyncPending;
	}

	public void setdCnt(int dCnt)
	{
		this.dCnt = dCnt;
	}

	public void setlCnt(int lCnt)
	{
		this.lCnt = lCnt;
	}

	public void setpName(String pName)
	{
		this.pName = pName;
	}

	public void setuId(String uId)
	{
		this.uId = uId;
	}

	public void setwCnt(int wCnt)
	{
		this.wCnt = wCnt;
	}

	/**
	 * Accessor for the pending-upload flag that setUpSyncPending and the Builder set.
	 */
	public boolean upSyncPending()
	{
		return upSyncPending;
	}

	public LeaderBoardData()
	{
	}

	/**
	 * Copies every Builder field through the setters; fields never set on the Builder keep their
	 * defaults of 0, null or false.
	 */
	public LeaderBoardData(Builder builder)
	{
		setId(builder.id);
		setuId(builder.uId);
		setpName(builder.pName);
		setImg(builder.img);
		setScore(builder.score);
		setwCnt(builder.wCnt);
		setlCnt(builder.lCnt);
		setdCnt(builder.dCnt);
		setUpSyncPending(builder.upSyncPending);
		setGuestRecordToMigrate(builder.guestRecordToMigrate);
	}

	/**
	 * Each setter returns the same Builder so calls chain, e.g. new
	 * Builder().id(x).score(10).wCnt(1).build().
	 */
	public static class Builder
	{
		private int wCnt, lCnt, dCnt;
		private long score;
		private String uId;
		private String id;
		private String pName;
		private String img;
		private boolean upSyncPending;
		private boolean guestRecordToMigrate;

		public Builder wCnt(int wCnt)
		{
			this.wCnt = wCnt;
			return this;
		}

		public Builder lCnt(int lCnt)
		{
			this.lCnt = lCnt;
			return this;
		}

		public Builder dCnt(int dCnt)
		{
			this.dCnt = dCnt;
			return this;
		}

		public Builder score(long score)
		{
			this.score = score;
			return this;
		}

		public Builder uId(String uId)
		{
			this.uId = uId;
			return this;
		}

		public Builder id(String id)
		{
			this.id = id;
			return this;
		}

		public Builder pName(String pName)
		{
			this.pName = pName;
			return this;
		}

		public Builder img(String img)
		{
			this.img = img;
			return this;
		}

		public Builder upSyncPending(boolean upSyncPending)
		{
			this.upSyncPending = upSyncPending;
			return this;
		}

		public Builder guestRecordToMigrate(boolean guestRecordToMigrate)
		{
			this.guestRecordToMigrate = guestRecordToMigrate;
			return this;
		}

		public LeaderBoardData build()
		{
			return new LeaderBoardData(this);
		}
	}
}
