// Plain stand-in for the LinkedME deep-link SDK (com.microquation.linkedme.android), a service that can't be had here: no link server is reachable.
package com.microquation.linkedme.android.util;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.HashMap;

/** A resolved deep link as handed to the handle activity; controlParams are the app's own key/values. */
public class LinkProperties implements Parcelable {
    private final HashMap<String, String> controlParams = new HashMap<>();

    public LinkProperties() {}

    protected LinkProperties(Parcel in) {
        int size = in.readInt();
        for (int i = 0; i < size; i++) controlParams.put(in.readString(), in.readString());
    }

    public HashMap<String, String> getControlParams() {
        return controlParams;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(controlParams.size());
        for (java.util.Map.Entry<String, String> e : controlParams.entrySet()) {
            out.writeString(e.getKey());
            out.writeString(e.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LinkProperties> CREATOR = new Creator<LinkProperties>() {
        @Override
        public LinkProperties createFromParcel(Parcel in) {
            return new LinkProperties(in);
        }

        @Override
        public LinkProperties[] newArray(int size) {
            return new LinkProperties[size];
        }
    };
}
