/*
 * Lists the three leaderboard periods, each with a numeric id and a tabName that reads its
 * localized label from string resources. A static map from id to constant, filled once at class
 * load, backs valueOf(int).
 */
package com.selrivio.sdk.entity;

import android.content.Context;

import com.selrivio.sdk.R;

import java.util.HashMap;
import java.util.Map;

public enum LeaderboardType
{
	LIFETIME_LEADERBOARD(1, "LifeTime LeaderBoard")
	{
		@Override
		public String tabName(Context context)
		{
			return context.getResources().getString(R.string.leaderboard_lifetime);
		}
	},
	MONTHLY_LEADERBOARD(2, "Monthy LeaderBoard")
	{
		@Override
		public String tabName(Context context)
		{
			return context.getResources().getString(R.string.leaderboard_monthly);
		}
	},
	WEEKLY_LEADERBOARD(3, "Weekly LeaderBoard")
	{
		@Override
		public String tabName(Context context)
		{
			return context.getResources().getString(R.string.leaderboard_weekly);
		}
	},;

	private static final Map<Integer, LeaderboardType> types = new HashMap<>();

	static
	{
		// A repeated id fails class initialization, so each id maps to exactly one constant.
		for (LeaderboardType type : values())
		{
			if (types.get(type.id()) != null)
				throw new RuntimeException("Duplicate id: " + type.id());

			types.put(type.id(), type);
		}
	}

	private int id;
	private String description;

	public int id()
	{
		return id;
	}

	public abstract String tabName(Context context);

	LeaderboardType(int id, String description)
	{
		this.id = id;
		this.description = description;
	}

	public static LeaderboardType valueOf(int id)
	{
		// Returns null for an id with no constant, e.g. 0 or 4.
		return types.get(id);
	}
}
