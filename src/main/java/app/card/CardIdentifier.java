package app.card;

/**
 * <p>CardIdentifier is to uniquely identify the card and
 * semantics of the card.
 * It holds the metadata about a card: key, post time, priority, type and action id.</p>
 */
public class CardIdentifier implements Comparable<CardIdentifier>  {

    private static final String LOG = "CardIdentifier:";

    /**
     * Type codes. setType maps each code to a fixed priority and overwrites any priority set
     * before it.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_DISMISS = 1;
    public static final int TYPE_DISMISS_URI = 2;
    public static final int TYPE_DISMISS_ALL = 3;
    public static final int TYPE_ACTION = 4;
    public static final int TYPE_RAW_DATA = 5;
    public static final int TYPE_FILE = 6;
    private String key = null;
    private long postTime = 0;
    private int priority;
    private int retryCount = 0;
    private int type = TYPE_NONE;
    private long actionId = -1;


    /**
     * All constructors except the copy constructor run through here. setType runs after
     * setPriority, so for types 0 to 6 the priority argument is replaced by that type's fixed
     * value. The priority argument survives only for other type values.
     */
    private CardIdentifier(final String key, final long postTime, int priority
            , int type, long actionId) {
        // A null key would make the key.equals calls in isSameAction, hasSameKey and compareTo
        // throw, so it is refused at construction.
        if (key == null) {
            CardLogger.logError(LOG, "Key is Null. Can't create CardIdentifier");
            throw new NullPointerException("Key can't be null");
        }
        this.key = key;
        this.postTime = postTime;
        this.retryCount = 0;
        this.setPriority(priority);
        this.setType(type);
        this.actionId = actionId;
    }

    /**
     * Skips the cap of 100 in setPriority. This lets type priorities 101 to 105 outrank any
     * priority a caller can set.
     */
    private void setPriorityValue(int priority){
        this.priority = priority;
    }

    /**
     * Types DISMISS, DISMISS_URI, DISMISS_ALL and ACTION get 103, 104, 105 and 101. NONE and
     * RAW_DATA get 0, and FILE gets -1. Any other value keeps the current priority unchanged.
     */
    public void setType(int type) {
        this.type = type;
        if(TYPE_DISMISS == this.type){
            this.setPriorityValue(103);
        } else if(TYPE_DISMISS_URI == this.type){
            this.setPriorityValue(104);
        } else if(TYPE_DISMISS_ALL == this.type){
            this.setPriorityValue(105);
        } else if(TYPE_ACTION == this.type){
            this.setPriorityValue(101);
        } else if (TYPE_NONE == this.type){
            this.setPriorityValue(0);
        } else if (TYPE_RAW_DATA == this.type) {
            this.setPriorityValue(0);
        } else if (TYPE_FILE == this.type) {
            this.setPriorityValue(-1);
        }
    }

    /**
     * Values above 100 are capped: 250 becomes 100. Values at or below 100, negatives included,
     * pass through unchanged.
     */
    public void setPriority(int priority) {
        if (priority <= 100) {
            this.priority = priority;
        } else {
            this.priority = 100;
        }
    }


    public String getKey() {
        return this.key;
    }

    /**
     * Returns the count after incrementing, so the first call on a fresh identifier returns 1.
     */
    public int incrementRetryCount() {
        return ++this.retryCount;
    }

    public boolean isAction(){
        return TYPE_ACTION == this.type;
    }

    public boolean isDismissAll(){
        return TYPE_DISMISS_ALL == this.type;
    }

    public boolean isDismissUri(){
        return TYPE_DISMISS_URI == this.type;
    }

    public boolean isDismiss(){
        return TYPE_DISMISS == this.type;
    }

    public boolean isFile() {
        return TYPE_FILE == this.type;
    }

    public boolean isPlainCard() {
        return this.type == TYPE_NONE;
    }

    public boolean isRawData() {
        return TYPE_RAW_DATA == this.type;
    }

    public void resetRetryCount(){
       retryCount = 0;
    }

    /**
     * Keys must match. If either side is TYPE_ACTION, type and action id must also match. Returns
     * false for a null input or a null input key.
     */
    public boolean isSameAction(final CardIdentifier inputCardIdentifier) {
        CardLogger.logVerbose(LOG, "equals: Enter!.");
        if (inputCardIdentifier == null || inputCardIdentifier.key == null) {
            CardLogger.logError(LOG, "equals: Input CardIdentifier is Null...");
            return false;
        }

        if (!key.equals(inputCardIdentifier.key)) {
            CardLogger.logVerbose(LOG, "equals: Key is not matching...");
            return false;
        }

        /**
         * For Type 4 the type and the action id must match as well
         */
        if (type == TYPE_ACTION ||
                inputCardIdentifier.type == TYPE_ACTION) {

            if(type == inputCardIdentifier.type
                    && actionId == inputCardIdentifier.actionId){
                return true;
            }else {
                CardLogger.logVerbose(LOG, "equals: Card Action is different.");
                return false;
            }
        }


        return true;
    }

    /**
     * Compares keys only, ignoring type and action id. Returns false for a null input or a null
     * input key.
     */
    public boolean hasSameKey(final CardIdentifier inputCardIdentifier) {
        CardLogger.logVerbose(LOG, "equalKeys: Enter!.");
        if (inputCardIdentifier == null || inputCardIdentifier.key == null) {
            CardLogger.logError(LOG, "equalKeys: InputCardIdentifier is Null...");
            return false;
        }

        if (!key.equals(inputCardIdentifier.key)) {
            CardLogger.logVerbose(LOG, "equalKeys: Key is not matching...");
            return false;
        }
        return true;
    }

    public void setActionId(long actionId) {
        this.actionId = actionId;
    }

    /**
     * Compare two CardIdentifier objects and sorts them.
     * The logic used is we take whichever has higher priority first and if both are same the earlier posted Time
     * @param inputCardIdentifier - The CardIdentifier to be compared with
     * @return 0 or +1 or -1 or -2 or -3 or 2
     *      0 - Same card, equal priority and post time (SAME_EQUAL_PRI).
     *      1 - Same card, input has higher priority or earlier post time (SAME_HIGH_PRI).
     *     -1 - Same card, input has lower priority or later post time (SAME_LOW_PRI).
     *      2 - Different card or action, input has higher priority or earlier post time (DIFF_HIGH_PRI).
     *     -2 - Different card or action, equal priority and post time (DIFF_EQUAL_PRI).
     *     -3 - Different card or action, input has lower priority or later post time (DIFF_LOW_PRI),
     *          also returned when the input CardIdentifier or its key is null.
     */
    @Override
    public int compareTo(final CardIdentifier inputCardIdentifier) {
        // Set when keys differ, or when a TYPE_ACTION side differs in type or action id. It selects
        // the DIFF codes (2, -2, -3) over the SAME codes (1, 0, -1).
        boolean isDifferentAction = false;

        CardLogger.logVerbose(LOG, "compareTo Enter!.");
        if (null == inputCardIdentifier || null == inputCardIdentifier.key) {
            CardLogger.logError(LOG, "compareTo: Input CardIdentifier is Null...");
            return -3;
        }

        if (!key.equals(inputCardIdentifier.key)) {
            isDifferentAction = true;
            CardLogger.logVerbose(LOG, "compareTo: Key is different.");
        }

        /**
         * For Type 4 the type and the action id must match as well
         */
        else if (type == TYPE_ACTION ||
                inputCardIdentifier.type == TYPE_ACTION) {
            if(type != inputCardIdentifier.type ||
                    actionId != inputCardIdentifier.actionId){
                isDifferentAction = true;
                CardLogger.logVerbose(LOG, "compareTo: Card Action is different.");
            }
        }

        // Priority decides first. For example, this at 0 and an input of type DISMISS at 103 gives 1
        // for the same action, or 2 otherwise. Post time only breaks ties, and the earlier time
        // wins.
        if (inputCardIdentifier.priority > priority) {
            if(isDifferentAction) {
                CardLogger.logVerbose(LOG, "compareTo: DIFF_HIGH_PRI");
                return 2;
            } else {
                CardLogger.logVerbose(LOG, "compareTo: SAME_HIGH_PRI");
                return 1;
            }
        } else if (inputCardIdentifier.priority == priority) {
            //In this condition both has same priority we decide based on who has earlier posted Time
            if (inputCardIdentifier.postTime < postTime) {
                if(isDifferentAction) {
                    CardLogger.logVerbose(LOG, "compareTo: DIFF_HIGH_PRI");
                    return 2;
                } else {
                    CardLogger.logVerbose(LOG, "compareTo: SAME_HIGH_PRI");
                    return 1;
                }
            }
            else if (inputCardIdentifier.postTime > postTime){
                if(isDifferentAction) {
                    CardLogger.logVerbose(LOG, "compareTo: DIFF_LOW_PRI");
                    return -3;
                } else {
                    CardLogger.logVerbose(LOG, "compareTo: SAME_LOW_PRI");
                    return -1;
                }
            }
            else {
                if(isDifferentAction){
                    CardLogger.logVerbose(LOG, "compareTo: DIFF_EQUAL_PRI");
                    return -2;
                }
                else {
                    CardLogger.logVerbose(LOG, "compareTo: SAME_EQUAL_PRI");
                    return 0;
                }
            }
        } else {
            if(isDifferentAction) {
                CardLogger.logVerbose(LOG, "compareTo: DIFF_LOW_PRI");
                return -3;
            } else {
                CardLogger.logVerbose(LOG, "compareTo: SAME_LOW_PRI");
                return -1;
            }
        }
    }

    /**
     * The post time is the info's timestamp. Type NONE gives priority 0.
     */
    public CardIdentifier(final Card.CardInfo info) {
        this(info.getKey(), info.timestamp, 0, TYPE_NONE, -1);
    }

    /**
     * Unlike the other constructors, this keeps the retry count. Priority goes through setPriority
     * and then setType, so types 0 to 6 get their fixed priority again. Other types keep a
     * priority capped at 100.
     */
    public CardIdentifier(final CardIdentifier oldCardIdentifier) {
        if (null == oldCardIdentifier || null == oldCardIdentifier.key) {
            CardLogger.logError(LOG, "InputCardIdentifier is Null...");
            throw new NullPointerException("CardIdentifier can't be null");
        }

        this.key = oldCardIdentifier.key;
        this.postTime = oldCardIdentifier.postTime;
        this.retryCount = oldCardIdentifier.retryCount;
        this.setPriority(oldCardIdentifier.priority);
        this.setType(oldCardIdentifier.type);
        this.actionId = oldCardIdentifier.actionId;
    }
    private CardIdentifier() {};

    /**
     * Ctor accepting only the Key, sets the current time stamp and
     *  defaults the priority to 0
     * @param key - Card Key
     * @throws NullPointerException in case the Key is null.
     */
    public CardIdentifier(final String key) {
        // Post time is wall-clock millis at construction. At equal priority, an identifier made
        // later sorts after an earlier one.
        this(key, System.currentTimeMillis(), 0, TYPE_NONE, -1);
    }

    /**
     * Ctor accepting a Card key and the post time, defaults the priority to 0
     * @param key - Card Key.
     * @param postTime - Post Time in milli secs
     * @throws NullPointerException in case the Key is null.
     */
    public CardIdentifier(final String key, final long postTime) {
        this(key, postTime, 0, TYPE_NONE, -1);
    }

    /**
     * Helper function, which dumps the contents of the CardIdentifier.
     */
    public void dump() {
        // Produces no output while CardLogger.logVerbose discards its input.
        CardLogger.logVerbose(LOG, "dump: Key: " + this.getKey() +" postTime:" + postTime +
                " mRetryCount:" + retryCount + " type: " + type + " actionId: " + actionId);
    }
}
