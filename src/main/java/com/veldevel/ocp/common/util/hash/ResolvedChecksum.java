package com.veldevel.ocp.common.util.hash;

import lombok.Value;

@Value
public class ResolvedChecksum {
    // algorithm name (e.g. "MD5", "SHA-256") and the expected hex digest
    String algorithm;
    String checksum;
}
