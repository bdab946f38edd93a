package com.veldevel.ocp.executor.model.file.request;

import com.veldevel.ocp.executor.model.file.RemoteFileAccessInfo;

import lombok.Builder;
import lombok.Data;

/**
 * target is relative to the agent home; the agent checks the fetched bytes against the checksum.
 */
@Data
@Builder
public class DownloadFileRequest {
    private RemoteFileAccessInfo source;
    private String target;
    private String checksumAlgorithm;
    private String checksum;
    private String taskToken;

    public static class DownloadFileRequestBuilder {
        public DownloadFileRequestBuilder withChecksum(String algorithm, String checksum) {
            this.checksumAlgorithm = algorithm;
            this.checksum = checksum;
            return this;
        }
    }
}
