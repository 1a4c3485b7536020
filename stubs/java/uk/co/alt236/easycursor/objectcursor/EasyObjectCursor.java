// Plain stand-in for the EasyObjectCursor class of the outside "easycursor" library, which cannot
// be had. Written from the app's callers: a read-only Cursor over a list of objects, one row per
// object, with the "_id" column that CursorAdapter needs (the row's position).
package uk.co.alt236.easycursor.objectcursor;

import android.database.AbstractCursor;

import java.util.List;

public class EasyObjectCursor<T> extends AbstractCursor {
	private static final String[] COLUMNS = { "_id" };
	private final List<T> mObjects;

	public EasyObjectCursor(List<T> objects) {
		mObjects = objects;
	}

	/** The object of the given row. */
	public T getItem(int position) {
		return mObjects.get(position);
	}

	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public String[] getColumnNames() {
		return COLUMNS;
	}

	@Override
	public String getString(int column) {
		return String.valueOf(getLong(column));
	}

	@Override
	public short getShort(int column) {
		return (short) getLong(column);
	}

	@Override
	public int getInt(int column) {
		return (int) getLong(column);
	}

	@Override
	public long getLong(int column) {
		checkPosition();
		return getPosition();
	}

	@Override
	public float getFloat(int column) {
		return getLong(column);
	}

	@Override
	public double getDouble(int column) {
		return getLong(column);
	}

	@Override
	public boolean isNull(int column) {
		return false;
	}
}
