/*
 * A mutable value object for one stored schedule, built from a database row by ScheduleRepository
 * and written back by it. The id, both times and the period flag can change after construction;
 * the owner, title, repetition type and location object are fixed.
 */
package com.welsafen.magis.data;

/**
 * A user's privacy schedule: a period from timeFrom to timeTo (ms), repeated as its repetition
 * type says ("no repetition", "every day", "every week"), optionally tied to a location.
 */
public class MagisSchedule {
    /**
     * 0 means not stored yet: ScheduleRepository.saveSchedule inserts such a schedule and then
     * sets the row id it got here.
     */
    private long id;
    private final long magisUserId;
    private final String title;
    private long timeFrom;
    private long timeTo;
    private final String repetitionType;
    /**
     * Persisted in the period_active column as 1 or 0.
     */
    private boolean schedulePeriodActive;
    /**
     * Null when the schedule has no place; the repository then stores a null location_id and reads
     * the schedule back without a location.
     */
    private final MagisLocation magisLocation;

    public MagisSchedule(long id, long magisUserId, String title, long timeFrom, long timeTo,
                         String repetitionType, boolean schedulePeriodActive, MagisLocation magisLocation) {
        this.id = id;
        this.magisUserId = magisUserId;
        this.title = title;
        this.timeFrom = timeFrom;
        this.timeTo = timeTo;
        this.repetitionType = repetitionType;
        this.schedulePeriodActive = schedulePeriodActive;
        this.magisLocation = magisLocation;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getMagisUserId() {
        return magisUserId;
    }

    public String getTitle() {
        return title;
    }

    public long getTimeFrom() {
        return timeFrom;
    }

    public void setTimeFrom(long timeFrom) {
        this.timeFrom = timeFrom;
    }

    public long getTimeTo() {
        return timeTo;
    }

    public void setTimeTo(long timeTo) {
        this.timeTo = timeTo;
    }

    public String getRepetitionType() {
        return repetitionType;
    }

    public boolean getSchedulePeriodActive() {
        return schedulePeriodActive;
    }

    public void setSchedulePeriodActive(boolean schedulePeriodActive) {
        this.schedulePeriodActive = schedulePeriodActive;
    }

    public MagisLocation getMagisLocation() {
        return magisLocation;
    }
}
