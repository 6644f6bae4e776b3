/*
 * Stores schedules and their locations in two SQLite tables of schedules.db, linked by
 * schedules.location_id equal to locations.request_id. Both read methods go through querySchedule,
 * which turns the first row of a left join into a MagisSchedule carrying its MagisLocation. Saving
 * writes the schedule row and then its location row, each replacing any row with the same key.
 * Deleting removes the location before the schedule, because the location is found through the
 * schedule row. There is one instance per process, built on the application context.
 */
package com.welsafen.magis.data.b.a;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welsafen.magis.data.MagisLocation;
import com.welsafen.magis.data.MagisSchedule;

/**
 * Keeps the schedules, each with its location, in SQLite.
 */
public class ScheduleRepository extends SQLiteOpenHelper {
    /**
     * The LEFT JOIN still returns a schedule that has no location. It also returns one whose
     * location row is absent; location_active is then null.
     */
    private static final String SELECT_SCHEDULE = "SELECT s.*, l.active AS location_active FROM schedules s"
            + " LEFT JOIN locations l ON l.request_id = s.location_id WHERE s.id = ?";
    private static ScheduleRepository instance;

    public static synchronized ScheduleRepository getInstance(Context context) {
        if (instance == null)
            instance = new ScheduleRepository(context.getApplicationContext());
        return instance;
    }

    private ScheduleRepository(Context context) {
        super(context, "schedules.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Times are stored in ms and flags as 1 or 0, both in INTEGER columns. AUTOINCREMENT ids
        // start at 1, so id 0 never names a stored row, which is what lets saveSchedule treat 0 as
        // "new".
        db.execSQL("CREATE TABLE schedules (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER,"
                + " title TEXT, time_from INTEGER, time_to INTEGER, repetition_type TEXT,"
                + " period_active INTEGER, location_id TEXT)");
        // request_id is the primary key, so saving a location whose request id already exists
        // replaces that row.
        db.execSQL("CREATE TABLE locations (request_id TEXT PRIMARY KEY, active INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public MagisSchedule getSchedule(long id) {
        return querySchedule(SELECT_SCHEDULE, String.valueOf(id));
    }

    /**
     * Null unless the schedule belongs to that user.
     */
    public MagisSchedule getScheduleFromUser(long id, long userId) {
        // The extra condition is appended to the WHERE clause of SELECT_SCHEDULE, and the
        // arguments bind in order: schedule id first, then user id. Example: schedule 5 owned by
        // user 2, asked for with userId 1, matches no row and yields null.
        return querySchedule(SELECT_SCHEDULE + " AND s.user_id = ?", String.valueOf(id), String.valueOf(userId));
    }

    private MagisSchedule querySchedule(String sql, String... args) {
        // try-with-resources closes the cursor on every path, including the early null return.
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            // No row means there is no such schedule (or, for getScheduleFromUser, it has another
            // owner).
            if (!c.moveToFirst())
                return null;
            String locationId = c.getString(c.getColumnIndexOrThrow("location_id"));
            // A location object is built only when location_id is set, and it counts as active
            // only when the stored flag is exactly 1.
            MagisLocation location = locationId == null ? null : new MagisLocation(locationId,
                    c.getInt(c.getColumnIndexOrThrow("location_active")) == 1);
            return new MagisSchedule(c.getLong(c.getColumnIndexOrThrow("id")),
                    c.getLong(c.getColumnIndexOrThrow("user_id")),
                    c.getString(c.getColumnIndexOrThrow("title")),
                    c.getLong(c.getColumnIndexOrThrow("time_from")),
                    c.getLong(c.getColumnIndexOrThrow("time_to")),
                    c.getString(c.getColumnIndexOrThrow("repetition_type")),
                    c.getInt(c.getColumnIndexOrThrow("period_active")) == 1, location);
        }
    }

    /**
     * Inserts a schedule with id 0 and gives it its new id; updates any other.
     */
    public void saveSchedule(MagisSchedule schedule) {
        ContentValues values = new ContentValues();
        // Leaving id out for 0 lets SQLite assign a new id. Any other id is written, so
        // CONFLICT_REPLACE overwrites the row with that primary key. insertWithOnConflict returns
        // the row id, which is stored back on the schedule.
        if (schedule.getId() != 0)
            values.put("id", schedule.getId());
        values.put("user_id", schedule.getMagisUserId());
        values.put("title", schedule.getTitle());
        values.put("time_from", schedule.getTimeFrom());
        values.put("time_to", schedule.getTimeTo());
        values.put("repetition_type", schedule.getRepetitionType());
        values.put("period_active", schedule.getSchedulePeriodActive());
        MagisLocation location = schedule.getMagisLocation();
        values.put("location_id", location == null ? null : location.getGeofenceRequestId());
        schedule.setId(getWritableDatabase().insertWithOnConflict("schedules", null, values,
                SQLiteDatabase.CONFLICT_REPLACE));
        // The location row is written after the schedule, and the object's active flag overwrites
        // the stored one.
        if (location != null)
            saveMagisLocation(location);
    }

    public void saveMagisLocation(MagisLocation location) {
        ContentValues values = new ContentValues();
        values.put("request_id", location.getGeofenceRequestId());
        values.put("active", location.isActive());
        getWritableDatabase().insertWithOnConflict("locations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteSchedule(long id) {
        String[] args = {String.valueOf(id)};
        SQLiteDatabase db = getWritableDatabase();
        // The location goes first: its request_id is found through the schedule row, and once that
        // row is deleted the subquery would match nothing.
        db.delete("locations", "request_id IN (SELECT location_id FROM schedules WHERE id = ?)", args);
        db.delete("schedules", "id = ?", args);
    }
}
