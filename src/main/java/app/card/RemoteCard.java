/*
 * Packs a card event into a Parcelable whose type code decides how its action string is formed: a
 * new card, a dismissal, a bulk dismissal, an action, or an opaque byte payload. The constructors
 * set mType and build the action from a fixed prefix plus an optional caller prefix, and
 * getPayload strips that fixed prefix back off. writeToParcel and readFromParcel must keep the
 * same field order, and the nested CardIntents and CardAction types write a presence flag or
 * length before each optional value. toBytes/marshall and fromBytes/toParcel round-trip any
 * Parcelable through Parcel's raw byte form.
 */
package app.card;

import android.graphics.Bitmap;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class RemoteCard implements Parcelable {
    public static final Creator<RemoteCard> CREATOR = new LegacyCardCreator();
    /**
     * Type code: the general constructor stores 0 to 4 and the raw-data constructors store 5. It
     * picks the action prefix, the fields filled in, and whether rawData is written to the parcel.
     */
    private int mType = 0;
    public String action = null;
    public String key = null;
    public Card.CardInfo content = null;
    /**
     * Stays -1 except for type 4, where it holds the actionId passed to the constructor.
     */
    public int index = -1;
    private byte[] rawData = null;
    private String extra = null;
    /**
     * Only the raw-data constructors set this, and writeToParcel does not write it, so a card read
     * back from a parcel reports -1.
     */
    private int sourceId = -1;
    public CardIntents intents;
    public String extraData = null;

    /**
     * Holds the card's action list and the hash codes of its content and delete intents. Each
     * optional value is preceded by an int flag, 1 for present and 0 for absent.
     */
    public static class CardIntents implements Parcelable {
        public static final Creator<CardIntents> CREATOR = new CardIntentsCreator();
        public CardAction[] actions;
        public int contentIntent;
        public int deleteIntent;

        public CardIntents() {
        }

        public void readFromParcel(Parcel in) {
            // Reads must follow the write order exactly: actions flag, then contentIntent flag,
            // then deleteIntent flag.
            if (in.readInt() == 1) {
                this.actions = in.createTypedArray(CardAction.CREATOR);
            }
            if (in.readInt() == 1) {
                this.contentIntent = in.readInt();
            }
            if (in.readInt() == 1) {
                this.deleteIntent = in.readInt();
            }
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            if (this.actions != null) {
                out.writeInt(1);
                out.writeTypedArray(this.actions, 0);
            } else {
                out.writeInt(0);
            }
            // Only positive values are written. A hash code of -5 writes flag 0, so after a round
            // trip contentIntent reads back as 0.
            if (this.contentIntent > 0) {
                out.writeInt(1);
                out.writeInt(this.contentIntent);
            } else {
                out.writeInt(0);
            }
            if (this.deleteIntent > 0) {
                out.writeInt(1);
                out.writeInt(this.deleteIntent);
                // The return ensures exactly one flag is written for deleteIntent; the same
                // positive-only rule as contentIntent applies.
                return;
            }
            out.writeInt(0);
        }

        protected CardIntents(Parcel in) {
            readFromParcel(in);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Parcelable form of a Card.CardAction, with actionId holding the hash code of the item's
     * intent, level its priority, target uri its key, and order its flags.
     */
    public static class CardAction implements Parcelable {
        public static final Creator<CardAction> CREATOR = new LegacyCardActionCreator();
        public int actionId;
        public Bitmap icon;
        private int mLevel;
        private String mTargetUri;
        public int order;
        public CharSequence title;

        /**
         * A null item gives null. item.actionIntent is dereferenced here, which is why the
         * constructor loop only converts actions whose intent is non-null.
         */
        protected static CardAction fromCardItem(Card.CardAction item) {
            if (item == null) {
                return null;
            }
            return new CardAction(item.icon, item.title, item.actionIntent.hashCode(), item.getPriority(), item.getKey(), item.flags);
        }

        protected CardAction(Bitmap icon, CharSequence title, int actionId, int level, String targetUri, int order) {
            this.icon = icon;
            this.title = title;
            this.actionId = actionId;
            this.mLevel = level;
            this.mTargetUri = targetUri;
            this.order = order;
        }

        public int getLevel() {
            return this.mLevel;
        }

        public String getTargetUri() {
            return this.mTargetUri;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The icon travels as a length int followed by the byte array, and a length of 0 means
            // no icon. readFromParcel allocates an array of exactly that length before
            // readByteArray, so the two sizes must agree.
            if (this.icon != null) {
                byte[] datas_small = Card.toBytes(this.icon);
                out.writeInt(datas_small.length);
                out.writeByteArray(datas_small);
            } else {
                out.writeInt(0);
            }
            // Read back at the matching position with TextUtils.CHAR_SEQUENCE_CREATOR.
            TextUtils.writeToParcel(this.title, out, flags);
            // Same flag scheme as CardIntents: a non-positive actionId writes flag 0 and reads
            // back as 0.
            if (this.actionId > 0) {
                out.writeInt(1);
                out.writeInt(this.actionId);
            } else {
                out.writeInt(0);
            }
            out.writeInt(this.mLevel);
            out.writeString(this.mTargetUri);
            out.writeInt(this.order);
        }

        public void readFromParcel(Parcel in) {
            int length = in.readInt();
            // The length is validated before allocating, so a negative value, or one larger than
            // the bytes left in the parcel, fails with BadParcelableException instead of
            // allocating.
            if (length != 0) {
                checkLength(in, length);
                byte[] datas = new byte[length];
                in.readByteArray(datas);
                this.icon = Card.toBitmap(datas);
            }
            this.title = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
            if (in.readInt() == 1) {
                this.actionId = in.readInt();
            }
            this.mLevel = in.readInt();
            this.mTargetUri = in.readString();
            this.order = in.readInt();
        }

        protected CardAction(Parcel in) {
            readFromParcel(in);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * With null data nothing is set: mType stays 0 and action stays null, so getPayload returns
     * null. This variant differs from the three-argument one only by also keeping extra.
     */
    public RemoteCard(String prefix, int sourceId, byte[] data, String extra) {
        if (data != null) {
            this.mType = 5;
            if (prefix == null) {
                this.action = "/welrerio::/CardQHandler:RAW_DATA:";
            } else {
                this.action = "/welrerio::/CardQHandler:RAW_DATA:" + prefix;
            }
            this.sourceId = sourceId;
            // The key is derived from the source id; for example, sourceId 7 gives "RAW_DATA:7".
            this.key = "RAW_DATA:" + sourceId;
            this.rawData = data;
            this.extra = extra;
        }
    }

    public RemoteCard(String prefix, int sourceId, byte[] data) {
        if (data != null) {
            this.mType = 5;
            if (prefix == null) {
                this.action = "/welrerio::/CardQHandler:RAW_DATA:";
            } else {
                this.action = "/welrerio::/CardQHandler:RAW_DATA:" + prefix;
            }
            this.sourceId = sourceId;
            this.key = "RAW_DATA:" + sourceId;
            this.rawData = data;
        }
    }

    /**
     * Delegates with no Card. For type 0 this takes the null-card branch, which logs an error and
     * leaves only mType set.
     */
    public RemoteCard(String prefix, int type, String cardKey) {
        this(prefix, null, type, cardKey, -1, null);
    }

    public RemoteCard(String prefix, int type, String cardKey, int actionId, String data) {
        this(prefix, null, type, cardKey, actionId, data);
    }

    /**
     * type is kept in mType; the sourceId field stays -1. Values
     * outside 0 to 4 leave only the type set.
     */
    public RemoteCard(String prefix, Card cardItem, int type, String cardKey, int actionId, String data) {
        // mType is stored before any check, so even the null-card early return leaves the type
        // set.
        this.mType = type;
        if (type == 0) {
            if (cardItem == null) {
                CardLogger.logError("RemoteCard", "Failed to Create RemoteCard as CardItem is null");
                return;
            }
            this.content = cardItem.info;
            // Unlike the other types, prefix is not null-checked here. A null prefix is
            // concatenated as the text "null", and getPayload then returns "null".
            this.action = "/welrerio::/CardQHandler:NEW_CARD:" + prefix;
            if (cardItem.extender != null) {
                // intents is created only when the card has an extender. Otherwise it stays null
                // and writeToParcel writes flag 0 for it.
                this.intents = new CardIntents();
                if (cardItem.extender.deleteIntent != null) {
                    // Only the hash codes of the delete and content intents are carried, not the
                    // intents themselves.
                    this.intents.deleteIntent = cardItem.extender.deleteIntent.hashCode();
                }
                if (cardItem.extender.contentIntent != null) {
                    this.intents.contentIntent = cardItem.extender.contentIntent.hashCode();
                }
                Card.CardAction[] actions = cardItem.extender.actions;
                if (actions != null) {
                    this.intents.actions = new CardAction[actions.length];
                    // actions without an intent stay null in the array
                    for (int index = 0; index < this.intents.actions.length; index++) {
                        if (actions[index].actionIntent != null) {
                            this.intents.actions[index] = CardAction.fromCardItem(actions[index]);
                        }
                    }
                }
            }
        } else if (1 == type) {
            if (prefix == null) {
                this.action = "/welrerio::/CardQHandler:CARD_DISMISSED:";
            } else {
                this.action = "/welrerio::/CardQHandler:CARD_DISMISSED:" + prefix;
            }
            this.key = cardKey;
        } else if (2 == type) {
            if (prefix == null) {
                this.action = "/welrerio::/CardQHandler:CARD_DISMISS_CARDS_WITH_URI:";
            } else {
                this.action = "/welrerio::/CardQHandler:CARD_DISMISS_CARDS_WITH_URI:" + prefix;
            }
            this.key = cardKey;
        } else if (3 == type) {
            if (prefix == null) {
                this.action = "/welrerio::/CardQHandler:CARD_DISMISS_ALL:";
            } else {
                this.action = "/welrerio::/CardQHandler:CARD_DISMISS_ALL:" + prefix;
            }
            this.key = cardKey;
        } else if (4 == type) {
            if (prefix == null) {
                this.action = "/welrerio::/CardQHandler:CARD_ACTION:";
            } else {
                this.action = "/welrerio::/CardQHandler:CARD_ACTION:" + prefix;
            }
            this.key = cardKey;
            // For type 4 the actionId argument is stored in index, and the data argument is stored
            // in extraData.
            this.index = actionId;
            this.extraData = data;
        }
    }

    public byte[] toBytes() {
        return marshall(this);
    }

    /**
     * datas must come from marshall of the same type. The creator reads it from a fresh parcel
     * that toParcel has rewound to position 0.
     */
    public static <T extends Parcelable> T fromBytes(byte[] datas, Creator<T> creator) {
        return creator.createFromParcel(toParcel(datas));
    }

    /**
     * Writes with flags 0 and takes the raw bytes before recycling, because a recycled parcel must
     * not be read again.
     */
    public static byte[] marshall(Parcelable parceable) {
        Parcel parcel = Parcel.obtain();
        parceable.writeToParcel(parcel, 0);
        byte[] raw = parcel.marshall();
        parcel.recycle();
        return raw;
    }

    /**
     * Returns the caller prefix, that is, the action with its type's fixed prefix removed, but
     * only when mType and the action prefix agree. For example, type 1 built with prefix "abc"
     * returns "abc", and a null prefix returns an empty string. replace removes every occurrence
     * of the fixed prefix, not just the leading one.
     */
    public String getPayload() {
        if (this.action == null || !this.action.startsWith("/welrerio::")) {
            return null;
        }
        if (this.mType == 0 && this.action.startsWith("/welrerio::/CardQHandler:NEW_CARD:")) {
            return this.action.replace("/welrerio::/CardQHandler:NEW_CARD:", "");
        }
        if (1 == this.mType && this.action.startsWith("/welrerio::/CardQHandler:CARD_DISMISSED:")) {
            return this.action.replace("/welrerio::/CardQHandler:CARD_DISMISSED:", "");
        }
        if (2 == this.mType && this.action.startsWith("/welrerio::/CardQHandler:CARD_DISMISS_CARDS_WITH_URI:")) {
            return this.action.replace("/welrerio::/CardQHandler:CARD_DISMISS_CARDS_WITH_URI:", "");
        }
        if (3 == this.mType && this.action.startsWith("/welrerio::/CardQHandler:CARD_DISMISS_ALL:")) {
            return this.action.replace("/welrerio::/CardQHandler:CARD_DISMISS_ALL:", "");
        }
        if (4 == this.mType && this.action.startsWith("/welrerio::/CardQHandler:CARD_ACTION:")) {
            return this.action.replace("/welrerio::/CardQHandler:CARD_ACTION:", "");
        }
        // Type 5 is handled by this final check; any other type code returns null.
        if (5 != this.mType || !this.action.startsWith("/welrerio::/CardQHandler:RAW_DATA:")) {
            return null;
        }
        return this.action.replace("/welrerio::/CardQHandler:RAW_DATA:", "");
    }

    public int getType() {
        return this.mType;
    }

    public byte[] getRawData() {
        return this.rawData;
    }

    public String getExtra() {
        return this.extra;
    }

    public int getSourceId() {
        return this.sourceId;
    }

    /**
     * Size in bytes of the raw data this card carries; 0 for a card without raw data.
     */
    public int getSize() {
        return this.rawData == null ? 0 : this.rawData.length;
    }

    /**
     * dataAvail is the number of bytes left after the current position. Callers skip this check
     * for length 0.
     */
    private static void checkLength(Parcel in, int length) {
        if (length < 0 || length > in.dataAvail()) {
            throw new BadParcelableException("Invalid byte array length: " + length);
        }
    }

    private static Parcel toParcel(byte[] datas) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(datas, 0, datas.length);
        // unmarshall leaves the position at the end of the data, so rewinding is required before
        // any read.
        parcel.setDataPosition(0);
        return parcel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Wire order: mType, action, key, extra, content flag and body, intents flag and body,
        // index, raw length and bytes, extraData. readFromParcel must match this order, and
        // sourceId is not part of it.
        out.writeInt(this.mType);
        out.writeString(this.action);
        out.writeString(this.key);
        out.writeString(this.extra);
        if (this.content != null) {
            out.writeInt(1);
            this.content.writeToParcel(out, flags);
        } else {
            out.writeInt(0);
        }
        if (this.intents != null) {
            out.writeInt(1);
            this.intents.writeToParcel(out, flags);
        } else {
            out.writeInt(0);
        }
        out.writeInt(this.index);
        // Raw bytes are written only for type 5. Every other card writes length 0, so the reader
        // skips the array.
        if (5 != this.mType || this.rawData == null) {
            out.writeInt(0);
        } else {
            out.writeInt(this.rawData.length);
            out.writeByteArray(this.rawData);
        }
        out.writeString(this.extraData);
    }

    public void readFromParcel(Parcel in) {
        this.mType = in.readInt();
        this.action = in.readString();
        this.key = in.readString();
        this.extra = in.readString();
        if (in.readInt() == 1) {
            this.content = Card.CardInfo.CREATOR.createFromParcel(in);
        }
        if (in.readInt() == 1) {
            this.intents = CardIntents.CREATOR.createFromParcel(in);
        }
        this.index = in.readInt();
        // A length of 0 leaves rawData null. A type 5 card holding an empty array therefore reads
        // back with null rawData, although getSize returns 0 in both cases.
        int len = in.readInt();
        if (len != 0) {
            checkLength(in, len);
            this.rawData = new byte[len];
            in.readByteArray(this.rawData);
        }
        this.extraData = in.readString();
    }

    protected RemoteCard(Parcel in) {
        readFromParcel(in);
    }
}
