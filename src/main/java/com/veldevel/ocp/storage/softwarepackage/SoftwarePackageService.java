package com.veldevel.ocp.storage.softwarepackage;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SoftwarePackageService {
    @Autowired
    private SoftwarePackageRepository softwarePackageRepository;

    public SoftwarePackageMeta getPackageById(Long softwareId) {
        return softwarePackageRepository.findById(softwareId).orElseThrow(() -> new NotFoundException(
                ErrorCodes.COMMON_NOT_FOUND, SoftwarePackageMeta.class.getSimpleName(), softwareId));
    }

    /**
     * A location that is a URL is used as is; a local path becomes a file:// URL, which only a host
     * sharing this file system (the stand-in agent on this machine) can fetch.
     */
    public String getPackageDownloadUrl(Long hostId, SoftwarePackageMeta softwarePackageMeta) {
        String location = softwarePackageMeta.getLocation();
        return location.contains("://") ? location : Paths.get(location).toAbsolutePath().toUri().toString();
    }
}
