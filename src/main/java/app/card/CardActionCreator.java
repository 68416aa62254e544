/*
 * Rebuilds a CardAction through its Parcel constructor, and supplies the element arrays that
 * CardExtender's createTypedArray fills.
 */
package app.card;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holder class which instantiates the Card actions
 */
final class CardActionCreator implements Parcelable.Creator<Card.CardAction> {
    @Override
    public Card.CardAction createFromParcel(Parcel parcel) {
        return new Card.CardAction(parcel);
    }

    @Override
    public Card.CardAction[] newArray(int size) {
        return new Card.CardAction[size];
    }
}
