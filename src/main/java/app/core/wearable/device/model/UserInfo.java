/*
 * Plain data holder for one user or device record, with getters and setters over private fields
 * and a toString that prints every field. CompanionCache reads its ID, contact fields, type and
 * device type to build member entries.
 */
package app.core.wearable.device.model;

import java.util.Arrays;

public class UserInfo {
    private String id;
    private String email;
    /**
     * Has no getter or setter in this class and appears only in toString.
     */
    private String verified;
    private String name;
    private String photoUrl;
    /**
     * CompanionCache treats the exact value "watch" as a tracked device and skips other types when
     * it loads a group.
     */
    private String type;
    /**
     * A string with its own getter and setter, separate from the int deviceType field.
     */
    private String deviceid;
    /**
     * Has no accessor in this class; toString prints it with Arrays.toString, which gives "null"
     * for a null array.
     */
    private UserGroup[] groups;
    private String phone;
    private String age;
    private String gender;
    private String mac;
    private String model;
    private String token;
    private String status;
    private String parentId;
    private String parentNickName; // nick name of parent corresponding child
    /**
     * Defaults to 0 when never set; for a "watch" record, CompanionCache stores the type as
     * "tracker" when this value is 2.
     */
    private int deviceType;

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceid() {
        return deviceid;
    }
    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }



    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentNickName(String parentNickName) {
        this.parentNickName = parentNickName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }



    public int getDeviceType(){
        return deviceType;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getGender() {
        return gender;
    }


    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentNickName() {
        return parentNickName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    @Override
    public String toString() {
        // Prints every field, token included, with string fields wrapped in single quotes, so a
        // null string field shows as 'null' and cannot be told apart from the text "null".
        return "User{" +
                "id='" + id + '\'' +
                ", email='" + email + '\'' +
                ", verified='" + verified + '\'' +
                ", name='" + name + '\'' +
                ", photoUrl='" + photoUrl + '\'' +
                ", type='" + type + '\'' +
                ", deviceid='" + deviceid + '\'' +
                ", groups=" + Arrays.toString(groups) +
                ", phone='" + phone + '\'' +
                ", age='" + age + '\'' +
                ", gender='" + gender + '\'' +
                ", mac='" + mac + '\'' +
                ", model='" + model + '\'' +
                ", token='" + token + '\'' +
                ", status='" + status + '\'' +
                ", parentId='" + parentId + '\'' +
                ", parentNickName='" + parentNickName + '\'' +
                '}';
    }
}
