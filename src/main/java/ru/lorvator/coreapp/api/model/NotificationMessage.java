/*
 * Reply envelope with result code, message and a list of Notification entries.
 */
package ru.lorvator.coreapp.api.model;

import java.util.ArrayList;

public class NotificationMessage {

    public int code;
    public String message;
    public ArrayList<Notification> data;

}
