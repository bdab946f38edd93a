// Stand-in for the Skyline CMDB client library. Instead of calling the CMDB over the network it
// reads a local CMDB file: the endpoint names that file.
package com.alibaba.ais.skyline.unit.client.client;

public class SkylineHttpClient {

    private final String endpoint;
    // the CMDB project the client works in
    private final String project;

    public SkylineHttpClient(String endpoint, String account, String project, String accessKey) {
        this.endpoint = endpoint;
        this.project = project;
    }

    public ItemSearchClient itemSearch() {
        return new ItemSearchClient(endpoint);
    }

}
