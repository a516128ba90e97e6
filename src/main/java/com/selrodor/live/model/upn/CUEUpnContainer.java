/*
 * Gson-bound pairing of a service with its UPN payload (read from the "upnJson" key), exposed as a
 * triggerable whose type is 1 and whose length is unbounded.
 */
package com.selrodor.live.model.upn;

import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUETriggerable;

import com.google.gson.annotations.SerializedName;

public class CUEUpnContainer implements CUETriggerable {
    @SerializedName("service") private CUEService mService;
    @SerializedName("upnJson") private CUEUpn mUpn;

    @Override
    public CUEService getService() {
        return mService;
    }

    public CUEUpn getUpn() {
        return mUpn;
    }

    @Override
    public long getLength() {
        return Long.MAX_VALUE;
    }

    @Override
    public int getType() {
        // Type 1 is also the tone type that UpnController requires before it searches the UPN
        // containers.
        return 1;
    }
}
