package app.card;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class which overrides the Parcelable Creator for the
 * RemoteCard class
 * Used to instantiate the Card parcelable.
 */
final class LegacyCardCreator implements Parcelable.Creator {
    @Override
    public RemoteCard createFromParcel(final Parcel parcel) {
        // Raw Creator that builds a RemoteCard through its parcel constructor.
        return new RemoteCard(parcel);
    }

    @Override
    public RemoteCard[] newArray(final int size) {
        return new RemoteCard[size];
    }
}
