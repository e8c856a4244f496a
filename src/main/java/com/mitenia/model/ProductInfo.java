/*
 * A string record where only price, imageUrl and brand have setters. The class declares no
 * constructor, so every other getter returns null on any instance it builds.
 */
package com.mitenia.model;

/**
 * A listGroup row's values: the setting id under price, the service group under imageUrl, the customer id under brand; the rest stay empty.
 */
public class ProductInfo {
    private String productId;
    private String productName;
    private String shopName;
    private String size;
    private String price;
    private String stock;
    private String imageUrl;
    private String brand;
    private String origin;
    private String description;
    private String detailUrl;
    private String status;
    private String createTime;
    private String color;
    private String category;
    private String weight;

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getShopName() {
        return shopName;
    }

    public String getSize() {
        return size;
    }

    public String getPrice() {
        return price;
    }

    /**
     * Stores the string as given, null included; nothing here parses it as a number.
     */
    public void setPrice(String price) {
        this.price = price;
    }

    public String getStock() {
        return stock;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Takes any string as it is; the class does not check that it is a URL.
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getBrand() {
        return brand;
    }

    /**
     * Stored unchanged, like the other two setters.
     */
    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getOrigin() {
        return origin;
    }

    public String getDescription() {
        return description;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public String getStatus() {
        return status;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getColor() {
        return color;
    }

    public String getCategory() {
        return category;
    }

    public String getWeight() {
        return weight;
    }
}
