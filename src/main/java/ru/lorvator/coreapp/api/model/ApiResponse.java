/*
 * Minimal reply shape carrying only the numeric result code sent by the server.
 */
package ru.lorvator.coreapp.api.model;

public class ApiResponse {
    public int code;
}
