package com.assaabloy.mobilekeys.api;

/** This device's endpoint: its id on the secure element, its server and where its keys are downloaded. */
public class EndpointInfo {
    private final String seosId;
    private final String server;
    private final String directDownloadURL;

    public EndpointInfo(String seosId, String server, String directDownloadURL) {
        this.seosId = seosId;
        this.server = server;
        this.directDownloadURL = directDownloadURL;
    }

    public String getSeosId() {
        return seosId;
    }

    public String getServer() {
        return server;
    }

    public String getDirectDownloadURL() {
        return directDownloadURL;
    }

    /** Set up with an id of its own. */
    public boolean isPersonalized() {
        return seosId != null && !seosId.isEmpty();
    }
}
