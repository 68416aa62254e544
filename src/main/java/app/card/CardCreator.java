/*
 * Creates a Card through its Parcel constructor, which reads the info and extender presence flags.
 */
package app.card;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holder class which instantiates the Card
 */
final class CardCreator implements Parcelable.Creator<Card> {
    @Override
    public Card createFromParcel(Parcel parcel) {
        return new Card(parcel);
    }

    @Override
    public Card[] newArray(int size) {
        return new Card[size];
    }
}
