/*
 * Data holder for one child option of a Notification, with type, name and selected int.
 */
package ru.lorvator.coreapp.api.model;

public class NotificationSub {
    public int type;
    public String name;

    public int selected;
}
