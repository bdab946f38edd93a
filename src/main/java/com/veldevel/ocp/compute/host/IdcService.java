/*
 * Contract managing IDCs: paged listing, creation, lookup by id or name, an existence check,
 * deletion and description updates.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.compute.host.param.CreateIdcRequest;
import com.veldevel.ocp.compute.host.param.UpdateIdcRequest;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.model.host.Idc;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface IdcService {

    Page<Idc> findAll(Pageable pageable);

    Page<Idc> findAll(Pageable pageable, boolean nonAzone);

    /**
     * Both declared exceptions are project types; this IllegalArgumentException is imported and
     * replaces java.lang's in this file.
     */
    Idc createIdc(CreateIdcRequest idcRequest) throws IllegalArgumentException, NotFoundException;

    Idc nullSafeGetIdc(long id);

    /**
     * Two name lookups: this one returns an Idc directly, while getIdcByName returns an Optional
     * that may be empty.
     */
    Idc nullSafeGetIdc(String name);

    Optional<Idc> getIdcByName(String name);

    boolean existsByName(String name);

    void deleteIdc(long id) throws IllegalArgumentException;

    Idc updateIdc(long id, UpdateIdcRequest request);

}
