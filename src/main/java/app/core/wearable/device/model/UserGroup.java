package app.core.wearable.device.model;

/**
 * A group the user belongs to, as listed in UserInfo.
 */
public class UserGroup {
}
