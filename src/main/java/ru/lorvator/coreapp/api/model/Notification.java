/*
 * Data holder for one entry with type, text fields, a list of NotificationSub children and a
 * selected int.
 */
package ru.lorvator.coreapp.api.model;

import java.util.ArrayList;

public class Notification {
    public int type;
    public String group;
    public String name;
    public String desc;

    public ArrayList<NotificationSub> subs;

    public int selected;

}
