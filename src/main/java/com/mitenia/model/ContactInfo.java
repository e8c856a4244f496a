package com.mitenia.model;

/**
 * The chat session's settings, in slots: Id the app key, Name the device id, Mobile the site id, Address the seller id, City the setting id, Province the service title, District the customer id, ZipCode the customer name, Street the item parameters, Note the target class, Position the target package.
 */
public class ContactInfo {
    private String id;
    private String name;
    private String mobile;
    private String address;
    private String city;
    private String province;
    private String district;
    private String zipCode;
    private String street;
    private String company;
    private String department;
    private String note;
    private String position;
    private String linkKeyword;
    private String langId;
    private String text;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getLinkKeyword() {
        return linkKeyword;
    }

    public String getLangId() {
        return langId;
    }

    public String getText() {
        return text;
    }
}
