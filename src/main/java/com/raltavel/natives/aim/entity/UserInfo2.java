/*
 * Holds one user's profile and account fields as a plain mutable object, read and written only
 * through paired getters and setters, with no validation and no derived values.
 */
package com.raltavel.natives.aim.entity;

/**
 * Built with the no-argument constructor and then filled by setters, so until a field is set each
 * String is null, the numbers are 0 and enabled is false.
 */
public class UserInfo2 {

    private String name;
    private String avatar;
    /**
     * Kept separate from phone: the two setters write independent fields, and nothing here copies
     * one into the other.
     */
    private String mobile;
    private int level;
    private String email;
    private String token;
    /**
     * Stored as a raw long with no unit conversion; the setter accepts any value, including
     * negative ones.
     */
    private long createTime;
    /**
     * Any int is accepted, and the meaning of each status value is not checked here.
     */
    private int status;
    private boolean enabled;
    private String nickname;
    /**
     * Kept as a String, so no date parsing or format check happens on set or get.
     */
    private String birthday;
    private String phone;
    private String signature;
    private String address;

    public UserInfo2(){
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
