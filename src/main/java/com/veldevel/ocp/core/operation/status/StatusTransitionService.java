/*
 * Records one metadb row for each status change of an object, and reads back the newest row into a
 * given status. save copies the diagnosis, when there is one, into that row, and toJson turns both
 * argument arrays into JSON arrays of strings. parseArgs turns such a stored column back into an
 * array whose elements are strings. findLatest picks the matching row with the highest id.
 */
package com.veldevel.ocp.core.operation.status;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.metadb.repo.operation.OpsObjectType;
import com.veldevel.ocp.core.metadb.repo.operation.StatusTransitionEntity;
import com.veldevel.ocp.core.metadb.repo.operation.StatusTransitionRepository;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Stores status transitions in the metadb. Diagnosis arguments are kept as JSON arrays of their
 * texts, so any argument type can be stored and shown again.
 */
@Service
@RequiredArgsConstructor
public class StatusTransitionService {

    private final StatusTransitionRepository repository;

    public void save(OpsObjectType objectType, Long objectId, String fromStatus, String toStatus,
            ExceptionDiagnosis diagnosis) {
        StatusTransitionEntity entity = new StatusTransitionEntity();
        entity.setObjectType(objectType);
        entity.setObjectId(objectId);
        entity.setFromStatus(fromStatus);
        entity.setToStatus(toStatus);
        // The create time is the moment save runs, not a time taken from the diagnosis.
        entity.setCreateTime(OffsetDateTime.now());
        // Without a diagnosis, the type, error code, argument and key columns stay unset; with
        // one, getDiagnosisMessage must not return null, because its getters are called straight
        // away.
        if (diagnosis != null) {
            entity.setType(diagnosis.getType());
            entity.setErrorCode(diagnosis.getErrorCode());
            entity.setArgs(toJson(diagnosis.getArgs()));
            ExceptionDiagnosis.ExceptionDiagnosisMessage message = diagnosis.getDiagnosisMessage();
            entity.setReasonKey(message.getReasonKey());
            entity.setReasonArgs(toJson(message.getReasonArgs()));
            entity.setActionKey(message.getActionKey());
        }
        repository.save(entity);
    }

    /**
     * The latest transition of the object into the given status.
     */
    public Optional<StatusTransitionEntity> findLatest(OpsObjectType objectType, Long objectId, String toStatus) {
        return repository.findFirstByObjectTypeAndObjectIdAndToStatusOrderByIdDesc(objectType, objectId, toStatus);
    }

    public Object[] parseArgs(String json) {
        // A null column gives an empty array rather than null. Elements come back as strings
        // whatever type they had when saved.
        return json == null ? new Object[0] : JsonUtils.parse(json, String[].class);
    }

    private String toJson(Object[] args) {
        // Each argument is stored as its toString text and a null argument stays null, so [42,
        // null, true] is kept as the texts "42", null and "true". A null array stays a null
        // column.
        return args == null ? null
                : JsonUtils.toJsonString(Arrays.stream(args).map(a -> Objects.toString(a, null)).toArray());
    }

}
