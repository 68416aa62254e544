/*
 * Packages a card as a mandatory CardInfo (key, text, images, times and display flags) plus an
 * optional CardExtender (content and delete intents and an array of CardAction), and moves all
 * three through Android Parcels. Each writeToParcel has a matching readFromParcel that reads the
 * same fields in the same order. The package-level Creator classes call the Parcel constructors,
 * which hand off to readFromParcel. Bitmaps travel as PNG bytes preceded by a length, with 0
 * meaning no image, and nullable nested objects and intents are preceded by a 1 or 0 presence
 * flag. Cards are made through create, and extenders through CardBuilder, which filters and
 * collects actions until build.
 */
package app.card;

import android.app.PendingIntent;
import android.app.RemoteInput;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Card implements CardLike, Parcelable {

    /**
     * This is the representation of the Card
     */
    public static class CardInfo implements Parcelable {

        /**
         * Identifier returned by getKey and Card.getKey; CardIdentifier(CardInfo) passes it on and
         * throws NullPointerException when it is null.
         */
        private String key;
        private boolean sticky;
        public String packageName;
        public String tag;
        public int colorIndex;
        public Bitmap smallIcon;
        public Bitmap largeIcon;
        public CharSequence contentTitle;
        public CharSequence contentText;
        public int lineCount;
        public int maxLines;
        /**
         * CardIdentifier(CardInfo) uses this as the post time, so among cards of equal priority
         * the smaller timestamp is queued first.
         */
        public long timestamp;//when was the card generated
        public long expiry;//when will the card expire
        public Bitmap background;
        public Bitmap banner;
        public boolean enabled = true;
        public boolean quiet = false;

        private Uri soundUri = null;

        public String getKey() {
            return key;
        }

        /**
         * Private, so outside Card a CardInfo only comes from a Parcel through CREATOR and the
         * Parcel constructor.
         */
        private CardInfo(){
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order is the wire format: readFromParcel reads in exactly this sequence,
            // so adding, removing or reordering a field must be done in both methods, or every
            // later field is misread.
            dest.writeString(key);
            dest.writeInt(sticky ? 1 : 0);
            dest.writeString(packageName);
            dest.writeString(tag);
            dest.writeInt(colorIndex);
            dest.writeInt(lineCount);
            dest.writeInt(maxLines);
            // Each image is a length int followed by its PNG bytes; 0 marks a null image with no
            // array after it, and readFromParcel skips the read on 0.
            if (smallIcon == null) {
                dest.writeInt(0);
            } else {
                byte[] smallIconBytes = Card.toBytes(smallIcon);
                dest.writeInt(smallIconBytes.length);
                dest.writeByteArray(smallIconBytes);
            }
            if (largeIcon == null) {
                dest.writeInt(0);
            } else {
                byte[] largeIconBytes = Card.toBytes(largeIcon);
                dest.writeInt(largeIconBytes.length);
                dest.writeByteArray(largeIconBytes);
            }
            // Title and text are flattened to String, so styling spans are dropped; a null value
            // stays null.
            dest.writeString(contentTitle == null ? null : contentTitle.toString());
            dest.writeString(contentText == null ? null : contentText.toString());
            dest.writeLong(timestamp);
            dest.writeLong(expiry);
            if (background == null) {
                dest.writeInt(0);
            } else {
                byte[] backgroundIconBytes = Card.toBytes(background);
                dest.writeInt(backgroundIconBytes.length);
                dest.writeByteArray(backgroundIconBytes);
            }
            if (banner == null) {
                dest.writeInt(0);
            } else {
                byte[] bannerIconBytes = Card.toBytes(banner);
                dest.writeInt(bannerIconBytes.length);
                dest.writeByteArray(bannerIconBytes);
            }
            dest.writeInt(enabled ? 1 : 0);
        }

        /**
         * Must mirror writeToParcel step for step. An image with length 0 leaves its field
         * untouched, which is null on a freshly constructed object.
         */
        public void readFromParcel(Parcel in) {
            key = in.readString();
            sticky = in.readInt() == 1;
            packageName = in.readString();
            tag = in.readString();
            colorIndex = in.readInt();
            lineCount = in.readInt();
            maxLines = in.readInt();
            // readBytes rejects a negative length or one larger than the remaining data before
            // allocating, throwing BadParcelableException.
            int smallIconLen = in.readInt();
            if (smallIconLen != 0) {
                byte[] iconBytes = Card.readBytes(in, smallIconLen);
                smallIcon = Card.toBitmap(iconBytes);
            }
            int largeIconLen = in.readInt();
            if (largeIconLen != 0) {
                byte[] iconBytes = Card.readBytes(in, largeIconLen);
                largeIcon = Card.toBitmap(iconBytes);
            }
            contentTitle = in.readString();
            contentText = in.readString();
            timestamp = in.readLong();
            expiry = in.readLong();
            int backgroundLen = in.readInt();
            if (backgroundLen != 0) {
                byte[] iconBytes = Card.readBytes(in, backgroundLen);
                background = Card.toBitmap(iconBytes);
            }
            int bannerLen = in.readInt();
            if (bannerLen != 0) {
                byte[] iconBytes = Card.readBytes(in, bannerLen);
                banner = Card.toBitmap(iconBytes);
            }
            // 1 reads as true and any other value as false, matching the 1/0 written above.
            enabled = in.readInt() == 1;
        }

        /**
         * Required by Parcelable; CardInfoCreator builds instances through the Parcel constructor
         * below.
         */
        public static final Parcelable.Creator<CardInfo> CREATOR = new CardInfoCreator();

        protected CardInfo(Parcel in) {
            readFromParcel(in);
        }
    }

    /**
     * This class defines the structure of a custom action on a card.
     */
    public static class CardAction implements Parcelable {

        /**
         * Carried through the parcel and exposed by getPriority; nothing in CardAction orders by
         * it.
         */
        private int priority;
        private String key;
        public Bitmap icon;
        public CharSequence title;
        public PendingIntent actionIntent;
        public RemoteInput remoteInput;
        public RemoteInput[] remoteInputs;
        /**
         * The writeToParcel parameter of the same name shadows this field, which is why the field
         * is written as this.flags there.
         */
        public int flags = 0;

        /**
         * CardBuilder.addAction calls this only after dropping actions whose title is null or
         * empty.
         */
        protected CardAction(Bitmap icon, CharSequence title, PendingIntent intent
                , int priority, String key, int flags
                , RemoteInput remoteInput, RemoteInput[] remoteInputs) {
            this.icon = icon;
            this.title = title;
            this.actionIntent = intent;
            this.priority = priority;
            this.key = key;
            this.flags = flags;
            this.remoteInput = remoteInput;
            this.remoteInputs = remoteInputs;
        }

        /**
         * Reads icon, title, optional intent, priority, key and flags in the order writeToParcel
         * writes them.
         */
        public void readFromParcel(Parcel in) {
            int iconLen = in.readInt();
            if (iconLen != 0) {
                byte[] iconBytes = Card.readBytes(in, iconLen);
                icon = Card.toBitmap(iconBytes);
            }
            // TextUtils keeps the CharSequence with its supported spans, unlike CardInfo, which
            // writes plain strings; it pairs with TextUtils.writeToParcel.
            title = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
            // 1 means a PendingIntent follows; 0 means none, and actionIntent keeps its current
            // value.
            if (in.readInt() == 1) {
                actionIntent = PendingIntent.CREATOR.createFromParcel(in);
            }
            priority = in.readInt();
            key = in.readString();

            /**
             * Read the flags as well.
             */
            flags = in.readInt();
        }

        public int getPriority() {
            return priority;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            if (icon == null) {
                dest.writeInt(0);
            } else {
                byte[] iconBytes = Card.toBytes(icon);
                dest.writeInt(iconBytes.length);
                dest.writeByteArray(iconBytes);
            }
            // Must stay paired with CHAR_SEQUENCE_CREATOR in readFromParcel.
            TextUtils.writeToParcel(title, dest, flags);
            if (actionIntent != null) {
                dest.writeInt(1);
                actionIntent.writeToParcel(dest, flags);
            } else {
                dest.writeInt(0);
            }
            dest.writeInt(priority);
            dest.writeString(key);

            /**
             * The action flags as well
             */
            dest.writeInt(this.flags);
        }

        /**
         * Required by Parcelable; CardActionCreator builds instances, including each element read
         * by CardExtender's createTypedArray.
         */
        public static final Creator<CardAction> CREATOR = new CardActionCreator();

        protected CardAction(Parcel in) {
            readFromParcel(in);
        }
        public String getKey() {
            return key;
        }
    }

    /**
     * Optional extras of a card: its actions and intents.
     */
    public static class CardExtender implements Parcelable {

        /**
         * deleteIntent, contentIntent and actions may each be null; each is parceled behind its
         * own presence flag.
         */
        public PendingIntent deleteIntent;
        public PendingIntent contentIntent;
        public CardAction[] actions;
        public CardExtender(){
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Each of actions, contentIntent and deleteIntent is preceded by a 1/0 presence flag, read
         * in the same order writeToParcel writes them.
         */
        public void readFromParcel(Parcel in) {
            if (in.readInt() == 1) {
                // Uses CardAction.CREATOR for every element and pairs with writeTypedArray in
                // writeToParcel.
                actions = in.createTypedArray(CardAction.CREATOR);
            }
            if (in.readInt() == 1) {
                contentIntent = PendingIntent.CREATOR.createFromParcel(in);
            }
            if (in.readInt() == 1) {
                deleteIntent = PendingIntent.CREATOR.createFromParcel(in);
            }
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            if (actions != null) {
                dest.writeInt(1);
                // The 0 is the per-element parcelable flags value, not the outer flags argument.
                dest.writeTypedArray(actions, 0);
            } else {
                dest.writeInt(0);
            }
            if (contentIntent != null) {
                dest.writeInt(1);
                contentIntent.writeToParcel(dest, flags);
            } else {
                dest.writeInt(0);
            }
            if (deleteIntent != null) {
                dest.writeInt(1);
                deleteIntent.writeToParcel(dest, flags);
            } else {
                dest.writeInt(0);
            }
        }

        public static final Creator<CardExtender> CREATOR = new CardExtenderCreator();

        protected CardExtender(Parcel in) {
            readFromParcel(in);
        }
    }

    /**
     * Non-null when made by create; it may stay null after reading a parcel whose info flag was
     * not 1.
     */
    public CardInfo info;
    /**
     * Optional; null when create was given no extender or the parcel's extender flag was not 1.
     */
    public CardExtender extender;

    private Card(CardInfo info, CardExtender extender) {
        this.info = info;
        this.extender = extender;
    }

    /**
     * Sets the quiet flag of this card.
     * @param onOff - on off
     */
    public void setQuiet(boolean onOff){
        // Requires info to be non-null.
        this.info.quiet = onOff;
    }

    /**
     * To get the Key from a Card
     * @return String of the key
     */
    public String getKey(){
        return info.getKey();
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect; the array length becomes the length
     * int written before each image.
     */
    public static byte[] toBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        return byteArray;
    }

    /**
     * BitmapFactory returns null when the bytes cannot be decoded, so an image field can come back
     * null even after a nonzero length.
     */
    public static Bitmap toBitmap(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static byte[] readBytes(Parcel in, int len) {
        // For example, a length of -5, or 10000 with 200 bytes left, throws here before any array
        // is allocated.
        if (len < 0 || len > in.dataAvail()) {
            throw new BadParcelableException("Invalid array length: " + len);
        }
        byte[] bytes = new byte[len];
        // readByteArray also reads the length that writeByteArray stored, and that length must
        // equal len.
        in.readByteArray(bytes);
        return bytes;
    }

    /**
     * Builder for the CardExtender
     */
    public static class CardBuilder{
        /**
         * One extender is shared by every setter and returned by build, so calling build twice
         * returns the same object.
         */
        private CardExtender extender;
        /**
         * Keeps actions in call order; build copies them into extender.actions.
         */
        private List<CardAction> actions;
        public CardBuilder(){
            extender = new CardExtender();
            actions = new ArrayList<>();
        }

        /**
         * Delete Intent
         * @param intent - Delete Intent
         * @return - this builder
         */
        public CardBuilder setDeleteIntent(PendingIntent intent) {
            extender.deleteIntent = intent;
            return this;
        }

        public CardBuilder setContentIntent(PendingIntent contentIntent) {
            extender.contentIntent = contentIntent;
            return this;
        }

        /**
         * Simple Add custom action
         * @param icon Action Icon
         * @param title Action Title
         * @param actionIntent What to do on action pressed
         * @param priority Priority
         * @param key Identifier for the action
         * @param flags Action flags
         * @return Self
         */
        public CardBuilder addAction(Bitmap icon, CharSequence title, PendingIntent actionIntent
                , int priority, String key, int flags) {
            // Passes null remote inputs, so the same empty-title filter applies.
            return addAction(icon, title, actionIntent, priority, key, flags,null,null);
        }

        /**
         * Add custom action with remote input; actions without a title are ignored
         * @param icon Action Icon
         * @param title Action Title
         * @param actionIntent What to do on action pressed
         * @param priority Priority
         * @param key Identifier for the action
         * @param flags Action flags
         * @param remoteInput Remote Input
         * @param remoteInputs Remote Inputs
         * @return Self
         */
        public CardBuilder addAction(Bitmap icon, CharSequence title, PendingIntent actionIntent
                , int priority, String key, int flags
                , RemoteInput remoteInput, RemoteInput[] remoteInputs) {
            // The builder is still returned for a dropped action, so chained calls go on.
            if (title == null || title.length() <= 0) return this;
            actions.add(new CardAction(icon, title, actionIntent, priority, key, flags, remoteInput, remoteInputs));
            return this;
        }

        /**
         * Always sets actions to a non-null array, empty when no action was added, so a built
         * extender writes the actions flag as 1. Each call replaces the array with a fresh copy of
         * the list.
         */
        public CardExtender build(){
            int size = actions.size();
            extender.actions = new CardAction[size];
            for (int i=0;i<size;i++){
                extender.actions[i] = actions.get(i);
            }
            return extender;
        }

    }

    /**
     * This needs to be the single construction method for Card Object.
     * This will take in Card Info (Mandatory)
     * And Card extender but that is optional.
     *
     * @param info - card info, mandatory
     * @param extender - card extender, optional
     * @return the new Card
     * @throws InstantiationException if info is null
     */
    public static Card create(CardInfo info, CardExtender extender) throws InstantiationException{
        /**
         * Check if card info is there, then process the card
         * If CardInfo is null then does not make sense to show card
         */
        if(info == null) throw new InstantiationException("CardInfo cannot be null");
        // extender may be null; getContentIntent then returns null.
        Card card = new Card(info, extender);
        return card;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A presence flag comes before each nested object, and readFromParcel reads the flag
        // first, so the order of info then extender must match there.
        if(info != null){
            dest.writeInt(1);
            info.writeToParcel(dest, flags);
        }else{
            dest.writeInt(0);
        }
        if(extender != null ){
            dest.writeInt(1);
            extender.writeToParcel(dest, flags);
        }else{
            dest.writeInt(0);
        }
    }
    public static final Parcelable.Creator<Card> CREATOR = new CardCreator();
    /**
     * Used by CardCreator; info or extender stays null when its flag in the parcel is not 1.
     */
    protected Card(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Null when there is no extender or it has no content intent.
     */
    public PendingIntent getContentIntent() {
        if (extender != null) {
            return extender.contentIntent;
        }
        return null;
    }

    public void readFromParcel(Parcel in) {
        // Any flag other than 1 skips the object and leaves the field as it was.
        if(in.readInt() == 1) {
            info = CardInfo.CREATOR.createFromParcel(in);
        }
        if(in.readInt() == 1){
            extender = CardExtender.CREATOR.createFromParcel(in);
        }
    }
}
