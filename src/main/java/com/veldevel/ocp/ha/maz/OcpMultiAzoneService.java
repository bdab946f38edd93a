/*
 * Links an IDC to an availability zone by persisting a new relation row. The row joins the zone
 * name this instance is configured with to the IDC's id, inside a transaction.
 */
package com.veldevel.ocp.ha.maz;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.AzoneIdcRelationEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.IdcEntity;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OcpMultiAzoneService {
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Zone name read from ocp.azone.current, or "default" when that property is unset.
     */
    @Value("${ocp.azone.current:default}")
    private String currentAzone;

    /**
     * Relates the IDC to the availability zone this instance runs in.
     */
    @Transactional
    public void makeCurrentAzoneIdcRelation(IdcEntity idc) {
        AzoneIdcRelationEntity relation = new AzoneIdcRelationEntity();
        relation.setAzone(currentAzone);
        relation.setIdcId(idc.getId());
        // persist inserts a fresh row on each call. With Spring's default propagation the method
        // joins a caller's transaction if one is active, so the insert commits together with that
        // transaction.
        entityManager.persist(relation);
    }
}
