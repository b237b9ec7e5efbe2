/*
 * Mutable holder for one task record: the repository copies each field to and from a StratusTasks
 * row, and the service fills taskFileGuid and blockId once the task JSON has been written to
 * content storage.
 */
package com.zoho.zos.commons.entity.object.task;

public class TaskEntity {
    /**
     * Zero until TaskRepositoryImpl.save or buildFromRow sets it from ST_ID.
     */
    private long id;
    private String className;
    private String bucketGuid;
    private long bucketId;
    /**
     * Together with bucketGuid and blockId, this locates the stored JSON that is passed to
     * ContentStorage.
     */
    private String taskFileGuid;
    private String blockId;
    private TaskStatus status;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getTaskFileGuid() {
        return taskFileGuid;
    }

    public void setTaskFileGuid(String taskFileGuid) {
        this.taskFileGuid = taskFileGuid;
    }

    public String getBucketGuid() {
        return bucketGuid;
    }

    public void setBucketGuid(String bucketGuid) {
        this.bucketGuid = bucketGuid;
    }

    public String getBlockId() {
        return blockId;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public long getBucketId() {
        return bucketId;
    }

    public void setBucketId(long bucketId) {
        this.bucketId = bucketId;
    }
}
