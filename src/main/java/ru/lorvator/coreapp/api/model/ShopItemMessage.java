/*
 * Reply envelope with result code, message and a list of ShopItem entries.
 */
package ru.lorvator.coreapp.api.model;

import java.util.ArrayList;

public class ShopItemMessage {

    public int code;
    public String message;
    public ArrayList<ShopItem> data;

}
