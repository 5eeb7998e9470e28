package com.mivorio.dev656972.app844459;

/**
 * MetadataTask under the name one screen uses, with its listener type.
 */
public class TrackMetadataTask extends MetadataTask {
    public interface Listener extends MetadataListener {
    }

    public TrackMetadataTask(Listener listener) {
        super(listener);
    }
}
