/*
 * Creates a CardExtender through its Parcel constructor and supplies typed arrays;
 * Card.readFromParcel reaches it through CardExtender.CREATOR.
 */
package app.card;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holder class which instantiates the Card extender
 */
final class CardExtenderCreator implements Parcelable.Creator<Card.CardExtender> {
    @Override
    public Card.CardExtender createFromParcel(Parcel parcel) {
        return new Card.CardExtender(parcel);
    }

    @Override
    public Card.CardExtender[] newArray(int size) {
        return new Card.CardExtender[size];
    }
}
