package com.veldevel.ocp.core.operation.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.metadb.repo.operation.OpsObjectType;
import com.veldevel.ocp.core.metadb.repo.operation.StatusTransitionEntity;
import com.veldevel.ocp.core.metadb.repo.operation.StatusTransitionRepository;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.stereotype.Service;

/**
 * Stores status transitions in the metadb. Diagnosis arguments are kept as JSON arrays of their
 * texts, so any argument type can be stored and shown again.
 */
@Service
@RequiredArgsConstructor
public class StatusTransitionService {

    private final StatusTransitionRepository repository;
    private final ObjectMapper objectMapper;

    public void save(OpsObjectType objectType, Long objectId, String fromStatus, String toStatus,
            ExceptionDiagnosis diagnosis) {
        StatusTransitionEntity entity = new StatusTransitionEntity();
        entity.setObjectType(objectType);
        entity.setObjectId(objectId);
        entity.setFromStatus(fromStatus);
        entity.setToStatus(toStatus);
        entity.setCreateTime(OffsetDateTime.now());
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

    @SneakyThrows
    public Object[] parseArgs(String json) {
        return json == null ? new Object[0] : objectMapper.readValue(json, String[].class);
    }

    @SneakyThrows
    private String toJson(Object[] args) {
        return args == null ? null
                : objectMapper.writeValueAsString(Arrays.stream(args).map(a -> Objects.toString(a, null)).toArray());
    }

}
