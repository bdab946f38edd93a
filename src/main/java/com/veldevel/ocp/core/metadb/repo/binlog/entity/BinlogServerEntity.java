/*
 * Entity for a binlog_server row holding only an id and the host it runs on.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "binlog_server")
public class BinlogServerEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Plain host id with no JPA relation; BinlogServerRepository deletes rows by it.
     */
    private Long hostId;
}
