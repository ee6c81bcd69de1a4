package com.belveno.dev.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public abstract class BaseDbHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "app.db";
	private static final int DATABASE_VERSION = 1;

	public BaseDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Creates no tables; subclasses create theirs after calling this.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource cs) {
	}

	/**
	 * Inserts each new object and updates each one already stored, matched by its id.
	 */
	public <T> void updateObjects(Class<T> clazz, List<T> objects) throws SQLException {
		Dao<T, ?> dao = getDao(clazz);
		for (T object : objects) {
			dao.createOrUpdate(object);
		}
	}
}
