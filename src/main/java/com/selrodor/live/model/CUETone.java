/*
 * Describes one heard trigger as an immutable value: the service id and type it maps to, the
 * trigger string, a demo flag, the detection latency and the time it was heard. The factories
 * differ only in where the id and type come from, and in whether latency and time are passed in or
 * set to 0 and the current clock. It is Parcelable so it can travel in a Bundle, as
 * CUEUpnFragment.newInstance does.
 */
package com.selrodor.live.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a heard trigger means: the service it starts (id and type) and when it was heard. Empty,
 * live and ignore tones have type 0 and start nothing.
 */
public final class CUETone implements Parcelable {
    public static final String EMPTY_TONE = "";

    /**
     * -1 from empty and live, which have no service.
     */
    private final int id;
    private final int type;
    private final String trigger;
    private final boolean demo;
    private final long detectionLatency;
    private final long timestamp;

    private CUETone(int id, int type, String trigger, boolean demo, long detectionLatency, long timestamp) {
        this.id = id;
        this.type = type;
        this.trigger = trigger;
        this.demo = demo;
        this.detectionLatency = detectionLatency;
        this.timestamp = timestamp;
    }

    public static CUETone empty(String tone) {
        // empty and live build equal values; nothing stored records which one made the tone.
        return new CUETone(-1, 0, tone, false, 0L, System.currentTimeMillis());
    }

    public static CUETone live(String tone) {
        return new CUETone(-1, 0, tone, false, 0L, System.currentTimeMillis());
    }

    /**
     * A tone heard after its service's show has ended: it keeps the service id, starts nothing.
     */
    public static CUETone ignore(CUETriggerable triggerable, String tone) {
        // Needs a triggerable whose service is set; a null service throws.
        return new CUETone(triggerable.getService().getId(), 0, tone, false, 0L, System.currentTimeMillis());
    }

    /**
     * The same as fromTrigger except that demo is true.
     */
    public static CUETone demo(CUETriggerable triggerable, String tone, long latency, long timestamp) {
        return new CUETone(triggerable.getService().getId(), triggerable.getType(), tone, true, latency, timestamp);
    }

    public static CUETone fromTrigger(CUETriggerable triggerable, String tone, long latency, long timestamp) {
        return new CUETone(triggerable.getService().getId(), triggerable.getType(), tone, false, latency, timestamp);
    }

    /**
     * For callers that know the id and type without a triggerable; latency is 0 and the time is
     * now.
     */
    public static CUETone fromLightShow(int serviceId, String tone, int type) {
        return new CUETone(serviceId, type, tone, false, 0L, System.currentTimeMillis());
    }

    /**
     * The id of the service this tone starts.
     */
    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getTrigger() {
        return trigger;
    }

    public boolean isDemo() {
        return demo;
    }

    public long getDetectionLatency() {
        return detectionLatency;
    }

    /**
     * The device time, in ms, at which the tone was heard.
     */
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "CUETone(id=" + id + ", type=" + type + ", trigger=" + trigger + ", demo=" + demo
                + ", detectionLatency=" + detectionLatency + ", timestamp=" + timestamp + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel: id, type, trigger, demo,
        // latency, timestamp.
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeString(trigger);
        // The boolean is written as 1 or 0; on reading, only 1 gives true.
        dest.writeInt(demo ? 1 : 0);
        dest.writeLong(detectionLatency);
        dest.writeLong(timestamp);
    }

    public static final Creator<CUETone> CREATOR = new Creator<CUETone>() {
        @Override
        public CUETone createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads run in the order they were
            // written.
            return new CUETone(in.readInt(), in.readInt(), in.readString(), in.readInt() == 1,
                    in.readLong(), in.readLong());
        }

        @Override
        public CUETone[] newArray(int size) {
            return new CUETone[size];
        }
    };
}
