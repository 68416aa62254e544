/*
 * Callback that receives an updated GroupInfo together with an int update code.
 */
package app.parcel;

public interface GroupListener {
    public void onGroupUpdated(GroupInfo info, int update);

}
