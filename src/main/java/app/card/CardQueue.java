/*
 * Holds pending CardIdentifier entries in a PriorityQueue ordered by CardIdentifier.compareTo, so
 * higher priority comes first and, on equal priority, earlier post time. It also tracks the card
 * taken out for processing as current, along with the index of the action pressed on it. New
 * entries go through enqueue, which drops or replaces an entry for the same card or action instead
 * of adding a second copy. The head is taken only with dequeueNext, since poll is overridden to
 * throw.
 */
package app.card;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

public class CardQueue extends PriorityQueue {
    private boolean ordered = true;
    private boolean paused = false;
    private CardIdentifier current = null;
    /**
     * Stays -1 until setIndex records an action on current; dequeueNext and clearCurrent reset it.
     */
    private int index = -1;

    public CardQueue(boolean order){
        ordered = order;
    }

    public void setPaused(boolean pause){
        this.paused = pause;
    }

    @Override
    public boolean add(Object cardIdentifier){
        return add((CardIdentifier) cardIdentifier);
    }

    /**
     * Re-enqueues ci with the duplicate scan, so its place then follows the priority order like
     * any new entry.
     */
    public boolean moveToEnd(CardIdentifier ci){
        if(ci != null){
            try {
                super.remove(ci);
            }catch (NoSuchElementException e) {
                CardLogger.logDebug("CardQueue", "moveToEndOfQueue: " +
                        "Item does not exists in the pending queue. Key " + ci.getKey());
                return false;
            }
            return enqueue(ci, true);
        }
        return false;
    }

    public CardIdentifier getCurrent(){
        return current;
    }

    public void setIndex(int index){
        this.index = index;
    }

    public boolean canDispatch(){
        // True only when nothing is current and paused is set.
        return (current == null && paused);
    }

    public boolean isPaused(){
        return paused;
    }

    public CardIdentifier dequeueNext(){
        // super.poll gets past the throwing override; current becomes null when the queue is
        // empty.
        this.current = (CardIdentifier) super.poll();
        this.index = -1;//No Action has been pressed yet
        return this.current;
    }

    public void clearCurrent(){
        this.current = null;
        this.index = -1;//No Action has been pressed yet
    }

    @Override
    public Object poll() {
        return pollIdentifier();
    }

    public boolean add(CardIdentifier ci){
        return enqueue(ci, true);
    }

    public int getIndex() {
        return index;
    }

    /**
     * poll() also lands here, so the only way to take the head is dequeueNext.
     */
    public CardIdentifier pollIdentifier() {
        // Polling directly is not supported.
        throw new RuntimeException();
    }

    public boolean enqueue(CardIdentifier cardIdentifier, boolean updateAllowed) {
        if (null == cardIdentifier) {
            return false;
        }
        Iterator cardRequestIterator = iterator();
        if (updateAllowed && (cardRequestIterator != null)) {
            CardIdentifier pendingCardIdentifier;
            int compareResult;
            while (cardRequestIterator.hasNext()) {
                pendingCardIdentifier = (CardIdentifier)cardRequestIterator.next();
                // Codes are from the pending entry's view: 1 means the new entry is the same card
                // or action with higher priority or an earlier post time, so it replaces the
                // pending one. 0 or -1 means an equal or better copy is already queued, so the new
                // one is dropped. The method returns right after changing the queue, so the
                // iterator is never used after a modification.
                compareResult = pendingCardIdentifier.compareTo(cardIdentifier);
                CardLogger.logVerbose("CardQueue", "add : compareResult: " + compareResult);
                // 0 = SAME_EQUAL_PRI, -1 = SAME_LOW_PRI, 1 = SAME_HIGH_PRI
                if ((compareResult == 0)
                        || (compareResult == -1)) {
                    return false;
                } else if (compareResult == 1) {
                    super.remove(pendingCardIdentifier);
                    super.add(cardIdentifier);
                    return true;
                }
            }
        }
        CardLogger.logVerbose("CardQueue", "Adding the new Card now..");
        super.add(cardIdentifier);
        dumpQueue();

        return true;
    }

    /**
     * Helper Function, used to dump the current item and the elements of the queue.
     */
    public boolean dumpQueue() {
        CardLogger.logVerbose("CardQueue", ">>>>> - - - - - - -   START DUMPING QUEUE  - - - - - - -  <<<<<");
        if ((null != current)) {
            CardLogger.logVerbose("CardQueue", ">>>>> - - - - -   CURRENT TRANSFERRING ITEM  - - - - - -  <<<<<");
            current.dump();
            CardLogger.logVerbose("CardQueue", ">>>>> - - - - - - -   OTHER ITEMS  - - - - - - -  <<<<<");
        }
        Iterator cardRequestIterator = iterator();
        if (cardRequestIterator != null) {
            CardIdentifier cardIdentifier;
            while (cardRequestIterator.hasNext()) {
                cardIdentifier = (CardIdentifier)cardRequestIterator.next();
                cardIdentifier.dump();
            }
        }

        CardLogger.logVerbose("CardQueue", ">>>>> --------------- END DUMPING QUEUE  --------------- <<<<< ");
        return true;
    }
}
