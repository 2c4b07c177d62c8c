package com.galnevia.sevencolor.obj;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Signed-in account, kept by Config in the "table" preferences under "user0" through
 * ObjectOutputStream. Every String starts as "" so getters never return null.
 */
public class UserObj implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Server "type" values; any other value is an ordinary account.
     */
    private static final int TYPE_LEASING = 1;
    private static final int TYPE_TIMES = 2;

    private String user = "";
    private String pwd = "";
    private String token = "";
    private int type = 0;
    private String desc = "";
    private String ower = "";
    private String company = "";
    private String contact = "";
    private String phone = "";
    private String email = "";

    public UserObj() {
    }

    /**
     * Fills the account from the login reply's user_info. A null object changes nothing; a missing
     * key gives "" (0 for type). The password is not in the reply and keeps its value.
     */
    public void setJson(JSONObject json) {
        if (json == null)
            return;
        user = json.optString("user");
        token = json.optString("token");
        type = json.optInt("type", 0);
        desc = json.optString("desc");
        ower = json.optString("Owner");
        company = json.optString("name");
        contact = json.optString("contact");
        phone = json.optString("phone");
        email = json.optString("email");
    }

    /**
     * Everything is reset, the password included.
     */
    public void clear() {
        user = "";
        pwd = "";
        token = "";
        type = 0;
        desc = "";
        ower = "";
        company = "";
        contact = "";
        phone = "";
        email = "";
    }

    public String getUser() {
        return user;
    }

    /**
     * Returns true when user is the same as the one stored before.
     */
    public boolean setUser(String user) {
        boolean same = this.user.equals(user);
        this.user = user;
        return same;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isLeasingUser() {
        return type == TYPE_LEASING;
    }

    public boolean isTimesUser() {
        return type == TYPE_TIMES;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getOwer() {
        return ower;
    }

    public void setOwer(String ower) {
        this.ower = ower;
    }

    /**
     * The company is the server's user_info "name"; setCompany writes the same field.
     */
    public String getCompanyName() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
