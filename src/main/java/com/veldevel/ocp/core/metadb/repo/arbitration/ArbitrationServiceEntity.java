/*
 * One arbitration_service row, giving a server address and port and the host it belongs to.
 */
package com.veldevel.ocp.core.metadb.repo.arbitration;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "arbitration_service")
public class ArbitrationServiceEntity {
    /**
     * The database assigns the id on insert (identity column), so new rows are saved with a null
     * id.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Plain column with no JPA relation; rows for a host are found and removed through the
     * repository's host-id methods.
     */
    private Long hostId;
    private String svrIp;
    private Integer svrPort;
}
