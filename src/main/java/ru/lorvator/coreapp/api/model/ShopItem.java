/*
 * Data holder for one purchasable item: store id, display strings, micro-unit price and a
 * realMoney int.
 */
package ru.lorvator.coreapp.api.model;

public class ShopItem {

    public String inAppId;
    public String title;
    public String price;
    public String currency;
    public int priceMicros;
    public int realMoney;

}
