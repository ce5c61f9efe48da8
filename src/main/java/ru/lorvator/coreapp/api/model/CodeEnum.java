/*
 * Maps named result outcomes to integer codes, zero for Success and -1 for InDevelop.
 */
package ru.lorvator.coreapp.api.model;

/**
 * Server Common Response Codes
 */
public enum CodeEnum {
    Success(0),

    InDevelop(-1);

    private int value;

    CodeEnum(int value) {
        this.value = value;
    }
}
