package app.card;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class which overrides the Parcelable Creator for the Custom Action
 * Used to instantiate the Custom Action parcelable.
 */
final class LegacyCardActionCreator implements Parcelable.Creator {
    @Override
    public RemoteCard.CardAction createFromParcel(final Parcel parcel) {
        // Raw Creator that builds a RemoteCard.CardAction through its parcel constructor.
        return new RemoteCard.CardAction(parcel);
    }

    @Override
    public RemoteCard.CardAction[] newArray(final int size) {
        return new RemoteCard.CardAction[size];
    }
}
