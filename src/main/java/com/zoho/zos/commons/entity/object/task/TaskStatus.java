/*
 * Task states are stored as int codes in the STATUS column; value() and from() are inverses, so
 * for example from(2) gives FAILED, and any other code throws IllegalArgumentException.
 */
package com.zoho.zos.commons.entity.object.task;

public enum TaskStatus {

    SUCCESS(0),
    PENDING(1),
    FAILED(2);

    private final int value;

    TaskStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static TaskStatus from(int value) {
        return switch (value) {
            case 0 -> SUCCESS;
            case 1 -> PENDING;
            case 2 -> FAILED;
            default -> throw new IllegalArgumentException("Unknown status value");
        };
    }
}
