package app.sequence;

/**
 * Holds a sequence number; the field is volatile so updates are visible across threads.
 */
public class SequenceHolder {
    public volatile long sequenceNumber;

    public SequenceHolder(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
}
