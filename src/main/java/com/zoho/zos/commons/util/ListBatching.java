/*
 * Hands a list to a consumer in batches made by Lists.partition, pausing a set time after each
 * batch. Callers chain of, the builder's setters and execute, which builds the runner and runs it
 * at once on the calling thread.
 */
package com.zoho.zos.commons.util;

import com.zoho.stratus.util.Lists;

import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ListBatching<T> {

    private final List<T> originalList;
    private final int batchSize;
    private final Duration sleepDuration;
    private final Consumer<List<T>> batchConsumer;

    private static final Logger LOG = Logger.getLogger(ListBatching.class.getName());

    private ListBatching(Builder<T> builder) {
        originalList = builder.originalList;
        batchSize = builder.batchSize;
        sleepDuration = builder.sleepDuration;
        batchConsumer = builder.batchConsumer;
    }

    private void execute() {
        List<List<T>> batches = Lists.partition(originalList, batchSize);
        for (List<T> batch: batches) {
            batchConsumer.accept(batch);
            // The pause follows every batch, the last included, so a run of n batches sleeps n
            // times.
            sleepForMillis(sleepDuration.toMillis());
        }
    }

    private void sleepForMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt is only logged, and the loop goes on with the next batch.
            LOG.log(Level.WARNING, e, () -> "Unable to sleep for duration");
        }
    }

    public static <T> Builder<T> of(List<T> list) {
        return new Builder<>(list);
    }

    public static class Builder<T> {

        private final List<T> originalList;
        private int batchSize;
        /**
         * Defaults to zero, so without sleepBetweenBatches each pause is Thread.sleep(0).
         */
        private Duration sleepDuration = Duration.ZERO;
        private Consumer<List<T>> batchConsumer;

        private Builder(List<T> originalList) {
            this.originalList = originalList;
        }

        public Builder<T> withBatchSize(int batchSize) {
            this.batchSize = batchSize;
            return this;
        }

        public Builder<T> sleepBetweenBatches(Duration sleepDuration) {
            this.sleepDuration = sleepDuration;
            return this;
        }

        /**
         * Each call runs the whole list again with the builder's current settings.
         */
        public void execute(Consumer<List<T>> batchConsumer) {
            this.batchConsumer = batchConsumer;
            ListBatching<T> listBatching = new ListBatching<>(this);
            listBatching.execute();
        }
    }
}
