package nortetia.android.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A database file opened read-write. Each instance has its own connection, so several
 * instances (for example one per worker thread) may be open on the same file at once.
 */
public class Sqlite3 {
	private SQLiteDatabase db;

	public Sqlite3(String file) {
		db = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READWRITE);
	}

	public Cursor query(String sql) {
		return db.rawQuery(sql, null);
	}

	public Cursor query(String sql, String[] args) {
		return db.rawQuery(sql, args);
	}

	public void exec(String sql) {
		db.execSQL(sql);
	}

	public void exec(String sql, Object[] args) {
		db.execSQL(sql, args);
	}

	/** The first row as column name (or alias) to string value, or null when there is none. */
	public Map<String, String> getRow(String sql) {
		Cursor cur = db.rawQuery(sql, null);
		try {
			return cur.moveToFirst() ? toMap(cur) : null;
		} finally {
			cur.close();
		}
	}

	/** Column col of the first row, or null when there is no row. */
	public String getRow(String sql, int col) {
		Cursor cur = db.rawQuery(sql, null);
		try {
			return cur.moveToFirst() ? cur.getString(col) : null;
		} finally {
			cur.close();
		}
	}

	public List<Map<String, String>> getRowAll(String sql) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		Cursor cur = db.rawQuery(sql, null);
		try {
			while (cur.moveToNext()) rows.add(toMap(cur));
		} finally {
			cur.close();
		}
		return rows;
	}

	public void close() {
		db.close();
	}

	private static Map<String, String> toMap(Cursor cur) {
		Map<String, String> row = new HashMap<String, String>();
		for (int i = 0; i < cur.getColumnCount(); i++) {
			row.put(cur.getColumnName(i), cur.getString(i));
		}
		return row;
	}

	/** Copies the raw resource resId to the file dest, creating its parent folders. */
	public static void exportRresourceToSD(Context context, int resId, String dest) throws IOException {
		File file = new File(dest);
		file.getParentFile().mkdirs();
		InputStream in = context.getResources().openRawResource(resId);
		nortetia.java.util.Util.copy(in, new FileOutputStream(file));
	}
}
