/*
 * Records host status transitions and produces status analyses for hosts that are currently
 * OFFLINE. The listener builds a StatusTransitionRecorder from each HostStatusTransitionEvent,
 * while analyzeStatus filters by status and hands off to the base class, which runs the diagnosers
 * from getDiagnoserList.
 */
package com.veldevel.ocp.compute.host.manager;

import com.google.common.collect.Sets;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.operation.OpsObjectType;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.operation.status.AbstractStatusAnalyzeService;
import com.veldevel.ocp.core.operation.status.ExceptionDiagnoser;
import com.veldevel.ocp.core.operation.status.StatusTransitionService;
import com.veldevel.ocp.core.operation.status.model.StatusAnalysis;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class HostStatusAnalyzeService extends AbstractStatusAnalyzeService {

    /**
     * List hosts which need handled
     */
    private static final Set<HostStatus> TARGET_HOST_STATUS = Sets.newHashSet(HostStatus.OFFLINE);

    /**
     * One immutable list holding a single AgentConnectDiagnoser instance, shared by every
     * analysis.
     */
    private static final List<ExceptionDiagnoser> DIAGNOSER_LIST = Collections.singletonList(new AgentConnectDiagnoser());

    @Autowired
    public HostStatusAnalyzeService(StatusTransitionService statusTransitionService, I18nService i18nService) {
        super(statusTransitionService, i18nService);
    }

    @Override
    protected List<ExceptionDiagnoser> getDiagnoserList() {
        return DIAGNOSER_LIST;
    }

    /**
     * Called for each published HostStatusTransitionEvent. The from and to statuses are recorded
     * as their toString values, the exception and observation are attached only when non-null, and
     * save is called once after that.
     */
    @EventListener
    public void handleHostStatusTransition(HostStatusTransitionEvent event) {
        StatusTransitionRecorder recorder = new StatusTransitionRecorder(this)
                .object(OpsObjectType.HOST, event.getHostId())
                .status(event.getFromStatus().toString(), event.getToStatus().toString());
        if (event.getException() != null) {
            recorder.exception(event.getException());
        }
        if (event.getObservation() != null) {
            recorder.observation(event.getObservation());
        }
        recorder.save();
    }

    public Optional<StatusAnalysis> analyzeStatus(Host host) {
        // Any status other than OFFLINE returns empty without running a diagnoser.
        if (!TARGET_HOST_STATUS.contains(host.getStatus())) {
            return Optional.empty();
        }

        // The status string passed on is the enum's toString, matching the form the listener
        // records.
        return analyzeObjectStatus(OpsObjectType.HOST, host.getId(), host.getStatus().toString());
    }

}
