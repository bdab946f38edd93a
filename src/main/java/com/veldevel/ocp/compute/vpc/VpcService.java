/*
 * Spring service that loads VPCs from VpcRepository. It returns them either as a Vpc model that
 * must exist, or as a yes/no test of whether a VPC is anything other than the system VPC. Lookups
 * by id and by name share private helpers, so both throw the same NotFoundException when nothing
 * matches.
 */
package com.veldevel.ocp.compute.vpc;

import com.veldevel.ocp.compute.vpc.model.Vpc;
import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.VpcRepository;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * VPC mode: a host in a VPC other than the system VPC is reached through the SOCKS5 proxy.
 */
@Service
public class VpcService {

    @Autowired
    private VpcRepository vpcRepository;

    /**
     * A null or unknown name throws NotFoundException with the name as argument.
     */
    public Vpc nullSafeGetVpcByName(String name) {
        return toModel(findByName(name), name);
    }

    public Vpc findVpcById(Long vpcId) {
        // An unknown id throws NotFoundException carrying the id.
        return toModel(vpcRepository.findById(vpcId), vpcId);
    }

    /**
     * Example: a null id gives false, id 1 (SYSTEM_VPC_ID) gives false, a missing id gives false,
     * and any other stored id gives true.
     */
    public boolean checkLegalVpcMode(Long vpcId) {
        return isVpcMode(vpcId == null ? Optional.empty() : vpcRepository.findById(vpcId));
    }

    public boolean checkLegalVpcMode(String vpcName) {
        return isVpcMode(findByName(vpcName));
    }

    /**
     * Guards against null before the repository call, so both name paths get an empty Optional for
     * a null name.
     */
    private Optional<VpcEntity> findByName(String name) {
        return name == null ? Optional.empty() : vpcRepository.findByName(name);
    }

    private static boolean isVpcMode(Optional<VpcEntity> vpc) {
        // equals on the boxed Long compares values, not references, so ids outside the small-value
        // Long cache still compare correctly.
        return vpc.filter(v -> !OcpConstant.SYSTEM_VPC_ID.equals(v.getId())).isPresent();
    }

    /**
     * key only fills the error message; typing it as Object lets both the Long id and the String
     * name pass.
     */
    private static Vpc toModel(Optional<VpcEntity> vpc, Object key) {
        VpcEntity entity = vpc.orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "Vpc", key));
        return new Vpc(entity.getId(), entity.getName());
    }

}
