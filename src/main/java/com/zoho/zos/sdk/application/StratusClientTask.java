/*
 * Immutable record of a background task: an id, a TaskType and the id of the entity the task acts
 * on. It is built with the nested Builder. TaskType keeps a reverse map from its integer id back
 * to the constant.
 */
package com.zoho.zos.sdk.application;

import java.util.HashMap;
import java.util.Map;

public class StratusClientTask {
    private Long taskId;
    private TaskType taskType;
    private String entityId;

    public enum TaskType {
        DELETE_BUCKET(0),
        DELETE_FILE(1);

        private Integer typeId;

        /**
         * Filled in the static block below, which runs after all constants are built, so the
         * constructor cannot use this map.
         */
        private static final Map<Integer, TaskType> TASK_TYPE_MAP = new HashMap<>();

        static {
            for (TaskType type : TaskType.values()) {
                TASK_TYPE_MAP.put(type.value(), type);
            }
        }

        TaskType(Integer typeId) {
            this.typeId = typeId;
        }

        public Integer value() {
            return typeId;
        }

        /**
         * The int is boxed for the lookup; an id with no constant, such as 2, returns null.
         */
        public static TaskType fromValue(int value) {
            return TASK_TYPE_MAP.get(value);
        }
    }

    private StratusClientTask(Builder builder) {
        taskId = builder.taskId;
        taskType = builder.taskType;
        entityId = builder.entityId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Long getTaskId() {
        return taskId;
    }

    public TaskType getTaskType() {
        return taskType;
    }

    public String getEntityId() {
        return entityId;
    }

    public static final class Builder {
        private Long taskId;
        private TaskType taskType;
        private String entityId;

        private Builder() {
        }

        public Builder taskId(Long taskId) {
            this.taskId = taskId;
            return this;
        }

        public Builder taskType(TaskType taskType) {
            this.taskType = taskType;
            return this;
        }

        public Builder entityId(String entityId) {
            this.entityId = entityId;
            return this;
        }

        /**
         * No field is checked; unset values stay null.
         */
        public StratusClientTask build() {
            return new StratusClientTask(this);
        }
    }
}
