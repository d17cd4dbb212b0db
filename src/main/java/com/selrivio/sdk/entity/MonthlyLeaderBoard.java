/*
 * Keeps one player's standing for a single month of a year: win, loss and draw counts, score,
 * display name and image, last play time, and local flags for pending upload and guest migration.
 * consume folds one online game result into the counters, merge adds another record's totals, and
 * the Builder sets all fields at once. equals and hashCode use the id alone.
 */
package com.selrivio.sdk.entity;

import com.google.firebase.firestore.Exclude;

public class MonthlyLeaderBoard
{
	private int wCnt, lCnt, dCnt;
	private long score;
	private String uId;
	private String id;
	private String pName;
	private String img;
	private long lastPlayTime;
	private boolean upSyncPending;
	/**
	 * Month and year select the period; neither consume nor merge changes them or lastPlayTime,
	 * which change only through their setters or the Builder.
	 */
	private int month;
	private int year;
	private boolean guestRecordToMigrate;


	/**
	 * WIN adds a win and the score, LOSE adds a loss with no score, and any other result adds a
	 * draw plus the score. Example: at score 40 with 1 draw, a draw worth 5 gives score 45 and 2
	 * draws.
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

		// The instanceof check makes any other type, or null, compare unequal; the id of this
		// record must be set, as it is dereferenced.
		return object instanceof MonthlyLeaderBoard && id.equals(((MonthlyLeaderBoard) object).getId());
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

	public long getLastPlayTime()
	{
		return lastPlayTime;
	}

	public int getMonth()
	{
		return month;
	}

	public long getScore()
	{
		return score;
	}

	public int getYear()
	{
		return year;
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
	 * Sums the score and the three counters from the argument; id, month, year, last play time and
	 * flags of this record stay as they are, and the argument is not changed.
	 */
	public void merge(MonthlyLeaderBoard monthlyLeaderBoard)
	{
		this.score += monthlyLeaderBoard.score;
		this.wCnt += monthlyLeaderBoard.wCnt;
		this.dCnt += monthlyLeaderBoard.dCnt;
		this.lCnt += monthlyLeaderBoard.lCnt;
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

	public void setLastPlayTime(long lastPlayTime)
	{
		this.lastPlayTime = lastPlayTime;
	}

	public void setMonth(int month)
	{
		this.month = month;
	}

	public void setScore(long score)
	{
		this.score = score;
	}

	public void setUpSyncPending(boolean upSyncPending)
	{
		this.upSyncPending = upSyncPending;
	}

	public void setYear(int year)
	{
		this.year = year;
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

	public MonthlyLeaderBoard()
	{
	}

	/**
	 * Copies every Builder field through the setters; unset ones stay 0, null or false, so month
	 * and year default to 0 unless given.
	 */
	public MonthlyLeaderBoard(Builder builder)
	{
		setId(builder.id);
		setuId(builder.uId);
		setpName(builder.pName);
		setImg(builder.img);
		setScore(builder.score);
		setwCnt(builder.wCnt);
		setlCnt(builder.lCnt);
		setdCnt(builder.dCnt);
		setMonth(builder.month);
		setYear(builder.year);
		setLastPlayTime(builder.lastPlayTime);
		setUpSyncPending(builder.upSyncPending);
		setGuestRecordToMigrate(builder.guestRecordToMigrate);
	}

	public static class Builder
	{
		private int wCnt, lCnt, dCnt;
		private long score;
		private String uId;
		private String id;
		private String pName;
		private String img;
		private long lastPlayTime;
		private boolean upSyncPending;
		private int month;
		private int year;
		private boolean guestRecordToMigrate;

		/**
		 * Each setter returns this Builder so calls chain, e.g. new
		 * Builder().id(x).month(3).year(y).build().
		 */
		public Builder()
		{
		}

		public Builder wCnt(int val)
		{
			wCnt = val;
			return this;
		}

		public Builder lCnt(int val)
		{
			lCnt = val;
			return this;
		}

		public Builder dCnt(int val)
		{
			dCnt = val;
			return this;
		}

		public Builder score(long val)
		{
			score = val;
			return this;
		}

		public Builder uId(String val)
		{
			uId = val;
			return this;
		}

		public Builder id(String val)
		{
			id = val;
			return this;
		}

		public Builder pName(String val)
		{
			pName = val;
			return this;
		}

		public Builder img(String val)
		{
			img = val;
			return this;
		}

		public Builder lastPlayTime(long val)
		{
			lastPlayTime = val;
			return this;
		}

		public Builder upSyncPending(boolean val)
		{
			upSyncPending = val;
			return this;
		}

		public Builder month(int val)
		{
			month = val;
			return this;
		}

		public Builder year(int val)
		{
			year = val;
			return this;
		}

		public Builder guestRecordToMigrate(boolean guestRecordToMigrate)
		{
			this.guestRecordToMigrate = guestRecordToMigrate;
			return this;
		}

		/**
		 * Each call creates a new record from the Builder's current values, so one Builder can
		 * produce several records.
		 */
		public MonthlyLeaderBoard build()
		{
			return new MonthlyLeaderBoard(this);
		}
	}
}
