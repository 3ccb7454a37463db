/*
 * Plain stand-in for the device's calendar provider (authority com.android.calendar), which the
 * host has not got. A run registers it as a device would have it. It keeps the rows inserted into
 * events, reminders and attendees in memory and hands each back with its new id.
 */
package stubcalendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class CalendarProvider extends ContentProvider {
	private final Map<String, List<ContentValues>> tables = new HashMap<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	private List<ContentValues> table(Uri uri) {
		return tables.computeIfAbsent(uri.getPathSegments().get(0), k -> new ArrayList<>());
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		List<ContentValues> rows = table(uri);
		ContentValues row = new ContentValues(values);
		row.put("_id", rows.size() + 1L);
		rows.add(row);
		return ContentUris.withAppendedId(uri, rows.size());
	}

	/** Every row of the uri's table, with the union of their columns. */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		List<ContentValues> rows = table(uri);
		TreeSet<String> columns = new TreeSet<>();
		for (ContentValues row : rows)
			columns.addAll(row.keySet());
		MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
		for (ContentValues row : rows) {
			MatrixCursor.RowBuilder builder = cursor.newRow();
			for (String column : columns)
				builder.add(row.get(column));
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
