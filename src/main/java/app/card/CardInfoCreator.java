/*
 * Creates a CardInfo through its Parcel constructor, which reads fields in CardInfo.writeToParcel
 * order; Card.readFromParcel reaches it through CREATOR.
 */
package app.card;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holder class which instantiates the Card info
 */
final class CardInfoCreator implements Parcelable.Creator<Card.CardInfo> {
    @Override
    public Card.CardInfo createFromParcel(Parcel parcel) {
        return new Card.CardInfo(parcel);
    }

    @Override
    public Card.CardInfo[] newArray(int size) {
        return new Card.CardInfo[size];
    }
}
