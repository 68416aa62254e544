/*
 * Callback interface that receives a Payload and an int type when an item changes.
 */
package app.callback;

public interface ItemListener {
    public void onItemChanged(Payload group, int type);
}
