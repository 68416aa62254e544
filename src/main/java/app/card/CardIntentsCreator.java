/*
 * Provides the Parcelable.Creator for RemoteCard.CardIntents, rebuilding each instance from a
 * parcel through its protected constructor and sizing typed arrays.
 */
package app.card;

import android.os.Parcel;
import android.os.Parcelable;

final class CardIntentsCreator implements Parcelable.Creator<RemoteCard.CardIntents> {
    CardIntentsCreator() {
    }

    @Override
    public RemoteCard.CardIntents createFromParcel(Parcel source) {
        return new RemoteCard.CardIntents(source);
    }

    @Override
    public RemoteCard.CardIntents[] newArray(int size) {
        return new RemoteCard.CardIntents[size];
    }
}
