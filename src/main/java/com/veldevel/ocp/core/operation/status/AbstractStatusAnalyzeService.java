/*
 * A subclass supplies ordered exception diagnosers. StatusTransitionRecorder gathers an object, a
 * status change and an optional exception, then asks the service to diagnose the exception and
 * store the transition. analyzeObjectStatus later reads back the newest transition into a given
 * status and turns its stored error code, reason and action keys into localized text through
 * I18nService.
 */
package com.veldevel.ocp.core.operation.status;

import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.operation.OpsObjectType;
import com.veldevel.ocp.core.metadb.repo.operation.StatusTransitionEntity;
import com.veldevel.ocp.core.operation.status.model.StatusAnalysis;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

/**
 * Records status transitions of objects with the diagnosis of their exception, and explains an
 * object's current status from its latest transition into it.
 */
@RequiredArgsConstructor
public abstract class AbstractStatusAnalyzeService {

    private final StatusTransitionService statusTransitionService;
    private final I18nService i18nService;

    /**
     * The order of this list matters, since diagnose takes the first diagnoser that returns a
     * result.
     */
    protected abstract List<ExceptionDiagnoser> getDiagnoserList();

    /**
     * Returns empty when no transition of the object into that status was ever recorded.
     */
    protected Optional<StatusAnalysis> analyzeObjectStatus(OpsObjectType objectType, Long id, String status) {
        return statusTransitionService.findLatest(objectType, id, status).map(this::toAnalysis);
    }

    /**
     * An error message is built only when an error code is stored, with its JSON args parsed for
     * the message. The action key is localized without args, and a missing reason or action key
     * gives null.
     */
    private StatusAnalysis toAnalysis(StatusTransitionEntity transition) {
        return StatusAnalysis.builder()
                .status(transition.getToStatus())
                .transitionTime(transition.getCreateTime())
                .type(transition.getType())
                .errorCode(transition.getErrorCode())
                .errorMessage(transition.getErrorCode() == null ? null : i18nService.getLocalizedMessage(
                        transition.getErrorCode(), statusTransitionService.parseArgs(transition.getArgs())))
                .reason(localize(transition.getReasonKey(), transition.getReasonArgs()))
                .action(localize(transition.getActionKey(), null))
                .build();
    }

    private String localize(String key, String argsJson) {
        return key == null ? null
                : i18nService.getLocalizedMessage(key, statusTransitionService.parseArgs(argsJson));
    }

    /**
     * The diagnosis of the first diagnoser that explains the exception, or null.
     */
    private ExceptionDiagnosis diagnose(Exception exception) {
        // The stream is lazy, so diagnosers are called in list order and findFirst stops at the
        // first one that returns a result; later diagnosers are not called.
        return getDiagnoserList().stream()
                .<ExceptionDiagnosis>flatMap(diagnoser -> diagnoser.diagnose(exception).stream())
                .findFirst()
                .orElse(null);
    }

    /**
     * Fluent builder for one status transition. Each setter returns the recorder, and fields not
     * set go to save as null. It reaches the service's private statusTransitionService and
     * diagnose directly, since it is a nested class.
     */
    public static class StatusTransitionRecorder {
        private final AbstractStatusAnalyzeService service;
        private OpsObjectType objectType;
        private Long objectId;
        private String fromStatus;
        private String toStatus;
        private Exception exception;

        public StatusTransitionRecorder(AbstractStatusAnalyzeService service) {
            this.service = service;
        }

        public StatusTransitionRecorder object(OpsObjectType objectType, Long objectId) {
            this.objectType = objectType;
            this.objectId = objectId;
            return this;
        }

        public StatusTransitionRecorder status(String fromStatus, String toStatus) {
            this.fromStatus = fromStatus;
            this.toStatus = toStatus;
            return this;
        }

        public StatusTransitionRecorder exception(Exception exception) {
            this.exception = exception;
            return this;
        }

        /**
         * An observation carries nothing to store yet.
         */
        public StatusTransitionRecorder observation(Observation observation) {
            // Returns the recorder unchanged; the observation is not kept and has no effect on
            // save.
            return this;
        }

        /**
         * Diagnosis runs only when an exception was set; otherwise a null diagnosis is stored with
         * the transition.
         */
        public void save() {
            service.statusTransitionService.save(objectType, objectId, fromStatus, toStatus,
                    exception == null ? null : service.diagnose(exception));
        }
    }

}
