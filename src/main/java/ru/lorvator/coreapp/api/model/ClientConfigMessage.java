/*
 * Reply envelope pairing a result code and message with one ClientConfig payload.
 */
package ru.lorvator.coreapp.api.model;

public class ClientConfigMessage {

    public int code;
    public String message;
    public ClientConfig data;

}
