package com.veldevel.ocp.storage.softwarepackage;

import com.google.common.hash.Hashing;
import com.google.common.io.MoreFiles;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.storage.object.model.ObjectStorageMeta;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Built-in files are the files of the folder named by {@code ocp.storage.built-in-dir}.
 */
@Service
public class BuiltInFileService {
    @Value("${ocp.storage.built-in-dir}")
    private String builtInDir;

    /**
     * A file:// URL, which only a host sharing this file system (the stand-in agent on this
     * machine) can fetch.
     */
    public String getBuiltInFileDownloadUrlInHost(long hostId, String fileName) {
        return getPath(fileName).toUri().toString();
    }

    public ObjectStorageMeta getFileByName(String fileName) {
        Path path = getPath(fileName);
        if (!Files.isRegularFile(path)) {
            throw new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "BuiltInFile", fileName);
        }
        try {
            return new ObjectStorageMeta(fileName, MoreFiles.asByteSource(path).hash(Hashing.sha256()).toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path getPath(String fileName) {
        return Paths.get(builtInDir, fileName).toAbsolutePath();
    }
}
