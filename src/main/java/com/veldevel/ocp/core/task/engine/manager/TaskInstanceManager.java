/*
 * Turns a template and a context into a stored task with its subtask rows, runs those subtasks as
 * chained futures, and saves each state change as it happens. Live runs are held in memory by task
 * id from submit until finish, which is where rollbackTask and cancelSubtask find them. Each run's
 * monitor guards its flags, every step's thread, and the state changes made while steps start, end
 * or are cancelled. Once a run is stopped or failed, steps not yet begun are marked CANCELED when
 * their turn comes. finish then writes the task's final status, unless the run was stopped, in
 * which case rollbackTask writes it after waiting for the run to end.
 */
package com.veldevel.ocp.core.task.engine.manager;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.metadb.repo.task.SubtaskInstanceEntity;
import com.veldevel.ocp.core.metadb.repo.task.SubtaskInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceEntity;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.TaskTag;
import com.veldevel.ocp.core.task.engine.constants.SubtaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskType;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Node;
import com.veldevel.ocp.core.task.runtime.Task;
import com.veldevel.ocp.core.task.runtime.Template;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Stores and runs manual tasks. Subtasks run in template order on a pool: a step without a list
 * key waits for every earlier subtask; a per-value step (one "lane" per list value) waits only for
 * the previous step of its lane and the last step without a list key. A WaitNode thus joins the
 * lanes. The first failed or canceled subtask fails the task; later ones end CANCELED unrun.
 */
@Slf4j
@Component
public class TaskInstanceManager {

    /**
     * An unbounded cached pool of daemon threads named task-engine, so ready subtasks never queue
     * behind one another and a running task does not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "task-engine");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Live runs by task id. finish removes each entry, so a task missing here has ended or was
     * never started in this process.
     */
    private final Map<Long, Run> runs = new ConcurrentHashMap<>();

    @Autowired
    private TaskInstanceRepository taskInstanceRepository;

    @Autowired
    private SubtaskInstanceRepository subtaskInstanceRepository;

    public TaskInstance submitManualTask(Template template, Context context) {
        return submitManualTask(template, context, Collections.emptyList());
    }

    public TaskInstance submitManualTask(Template template, Context context, List<TaskTag> tags) {
        TaskInstanceEntity task = new TaskInstanceEntity();
        task.setName(template.getName());
        task.setType(TaskType.MANUAL);
        // Saved as RUNNING before any subtask starts; finish or rollbackTask overwrites this
        // status later.
        task.setStatus(SubtaskState.RUNNING);
        // A snapshot taken at submit time; finish stores the context again after the subtasks may
        // have changed it.
        task.setContext(JsonUtils.toJsonString(context));
        String hostId = context.get(ContextKey.HOST_ID);
        // The host id text must parse as a long, or Long.valueOf throws before anything is saved.
        task.setHostId(hostId == null ? null : Long.valueOf(hostId));
        // Copied into a new list, so later changes to the caller's list do not reach the entity.
        task.setTags(new ArrayList<>(tags));
        task.setCreateTime(OffsetDateTime.now());
        // Saving first gives the task the id that the subtask rows and the runs map need.
        task = taskInstanceRepository.save(task);

        Run run = new Run(task, context);
        for (Node node : template.getNodes()) {
            // A node without a list key yields one step with a null lane. A node with a list key
            // yields one step per list value, or no step when the list is missing or empty; for
            // example, a list ["1","2"] gives two steps, in lanes "1" and "2".
            List<String> lanes = node.getListKey() == null ? Collections.singletonList(null)
                    : context.getList(node.getListKey());
            for (String lane : lanes) {
                SubtaskInstanceEntity subtask = new SubtaskInstanceEntity();
                subtask.setTaskId(task.getId());
                // seq numbers the steps 0, 1, 2 and so on across all nodes in the order they are
                // added, which is the order that start and a stored-row rollback both follow.
                subtask.setSeq(run.steps.size());
                subtask.setName(node.getTask().getName());
                subtask.setClassName(node.getTask().getClass().getName());
                subtask.setState(SubtaskState.PENDING);
                // Each step keeps its saved entity, so every later state save updates the same
                // row.
                run.steps.add(new Step(subtaskInstanceRepository.save(subtask), node.getTask(), lane));
            }
        }
        // Registered before any step can start, so cancelSubtask and rollbackTask can find the run
        // from its first step on.
        runs.put(task.getId(), run);
        // inside a transaction the steps start once it commits, so they see what it wrote
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    start(run);
                }
            });
        } else {
            start(run);
        }
        return TaskInstance.builder().id(task.getId()).name(task.getName()).type(task.getType())
                .status(task.getStatus()).hostId(task.getHostId()).createTime(task.getCreateTime()).build();
    }

    /**
     * Stops the task (if running), then rolls back in reverse order its successful subtasks and those
     * cancelled while running.
     */
    public void rollbackTask(Long taskInstanceId) {
        // Absent when the task has no live run in this process; the stored subtask rows are then
        // used as they are.
        Run run = runs.get(taskInstanceId);
        if (run != null) {
            // Setting stopped under the lock means each step either sees the flag before it starts
            // and cancels itself, or is already running and gets interrupted.
            synchronized (run) {
                run.stopped = true;
                // An interrupt only asks a subtask to stop; one that ignores it runs to its end.
                run.steps.stream().filter(s -> s.thread != null).forEach(s -> s.thread.interrupt());
            }
            // Waits for every step and for finish, so rollback never overlaps a running subtask.
            // finish sees stopped and leaves the task status to this method.
            run.done.join();
        }
        // Throws NoSuchElementException when the task id is unknown.
        TaskInstanceEntity task = taskInstanceRepository.findById(taskInstanceId).orElseThrow();
        // a run's own subtasks are the latest: a step cancelled while running keeps its context there alone
        List<SubtaskInstanceEntity> subtasks = run != null
                ? run.steps.stream().map(step -> step.entity).collect(Collectors.toList())
                : subtaskInstanceRepository.findAllByTaskIdOrderBySeq(taskInstanceId);
        // Reverse seq order undoes later steps first, so steps 0, 1, 2 roll back as 2, 1, 0.
        Collections.reverse(subtasks);
        boolean failed = false;
        for (SubtaskInstanceEntity subtask : subtasks) {
            // Only steps that ran are undone: SUCCESSFUL ones, and CANCELED ones that have a start
            // time because they were cancelled while running. FAILED steps and CANCELED steps that
            // never started are not rolled back.
            if (subtask.getState() == SubtaskState.SUCCESSFUL
                    || subtask.getState() == SubtaskState.CANCELED && subtask.getStartTime() != null) {
                try {
                    // The subtask is rebuilt from its stored class name, so each Task class needs
                    // an accessible no-argument constructor.
                    Task step = (Task) Class.forName(subtask.getClassName()).getDeclaredConstructor().newInstance();
                    // Rollback receives the context saved when the step ended, not the run's live
                    // context.
                    step.rollback(JsonUtils.parse(subtask.getContext(), Context.class));
                    subtask.setState(SubtaskState.ROLLED_BACK);
                } catch (Exception e) {
                    log.warn("Rollback of subtask {} ({}) failed", subtask.getId(), subtask.getName(), e);
                    // A failed rollback marks the step FAILED, and the loop goes on, so earlier
                    // steps are still undone.
                    subtask.setState(SubtaskState.FAILED);
                    failed = true;
                }
            } else if (!subtask.getState().isTerminateState()) {
                // Steps still PENDING or RUNNING are closed as CANCELED; any other step keeps its
                // state.
                subtask.setState(SubtaskState.CANCELED);
            }
            subtaskInstanceRepository.save(subtask);
        }
        // Any failed rollback marks the whole task FAILED; otherwise it ends ROLLED_BACK, even
        // when no step needed undoing.
        task.setStatus(failed ? SubtaskState.FAILED : SubtaskState.ROLLED_BACK);
        task.setFinishTime(OffsetDateTime.now());
        taskInstanceRepository.save(task);
    }

    void cancelSubtask(Long subtaskInstanceId) {
        // Scans every live run, since only the subtask id is known. Holding each run's lock makes
        // the state check and the change atomic with respect to runStep.
        for (Run run : runs.values()) {
            synchronized (run) {
                for (Step step : run.steps) {
                    // Only a RUNNING step is cancelled. Its thread is always set while it is
                    // RUNNING, because both are changed under this same lock.
                    if (step.entity.getId().equals(subtaskInstanceId) && step.entity.getState() == SubtaskState.RUNNING) {
                        // Failing the run makes later steps cancel instead of starting, and makes
                        // the task end FAILED.
                        run.failed = true;
                        // Marked CANCELED before the interrupt, so when runStep ends it keeps this
                        // state instead of recording SUCCESSFUL or FAILED.
                        setState(step, SubtaskState.CANCELED);
                        step.thread.interrupt();
                    }
                }
            }
        }
    }

    private void start(Run run) {
        // For example, for steps A (no lane), B1 and B2 (lanes 1 and 2), C1 (lane 1) and D (no
        // lane): B1 and B2 follow A, C1 follows B1, and D follows A, B1, B2 and C1.
        CompletableFuture<Void> barrier = CompletableFuture.completedFuture(null);
        // Holds each lane's newest future since the latest laneless step. It is cleared at every
        // laneless step, so lanes after it restart from the barrier.
        Map<String, CompletableFuture<Void>> lanes = new HashMap<>();
        List<CompletableFuture<Void>> all = new ArrayList<>();
        for (Step step : run.steps) {
            // A laneless step waits on every earlier future. With none yet, allOf of nothing is
            // already complete, so the first step starts at once.
            CompletableFuture<Void> after = step.lane == null ? CompletableFuture.allOf(all.toArray(new CompletableFuture[0]))
                    : lanes.getOrDefault(step.lane, barrier);
            // If an awaited future completed exceptionally, runStep is not called for this step,
            // and its future completes exceptionally too.
            CompletableFuture<Void> future = after.thenRunAsync(() -> runStep(run, step), executor);
            all.add(future);
            if (step.lane == null) {
                barrier = future;
                lanes.clear();
            } else {
                lanes.put(step.lane, future);
            }
        }
        // done completes only after finish has run, whether the steps ended normally or
        // exceptionally, so rollbackTask's join returns after the task row is saved.
        run.done = CompletableFuture.allOf(all.toArray(new CompletableFuture[0])).whenComplete((v, e) -> finish(run));
    }

    private void runStep(Run run, Step step) {
        // a lane works on its own copy of the task context, with HOST_ID set to the lane's value
        Context context = step.lane == null ? run.context
                : run.laneContexts.computeIfAbsent(step.lane, v -> JsonUtils.parse(
                        JsonUtils.toJsonString(run.context), Context.class).put(ContextKey.HOST_ID, v));
        synchronized (run) {
            // Checked under the lock, so a cancel or rollback cannot come between this check and
            // the RUNNING mark.
            if (run.failed || run.stopped) {
                setState(step, SubtaskState.CANCELED);
                return;
            }
            step.thread = Thread.currentThread();
            // The start time records that the step ran; rollback uses it to tell a step cancelled
            // while running from one that never started.
            step.entity.setStartTime(OffsetDateTime.now());
            setState(step, SubtaskState.RUNNING);
        }
        Exception error = null;
        try {
            // Runs outside the lock, so cancelSubtask and rollbackTask can take the lock and
            // interrupt this thread meanwhile.
            step.task.run(context);
        } catch (Exception e) {
            error = e;
            log.warn("Subtask {} ({}) of task {} failed", step.entity.getId(), step.entity.getName(), run.task.getId(), e);
        }
        synchronized (run) {
            step.thread = null;
            // Clears any interrupt meant for this step, so it does not carry into the next work on
            // this pooled thread. The thread field was cleared under the lock that interrupters
            // hold, so no interrupt can arrive after this.
            Thread.interrupted();
            step.entity.setEndTime(OffsetDateTime.now());
            // The context the step ended with is kept on its row for rollback; for a lane step it
            // is that lane's copy.
            step.entity.setContext(JsonUtils.toJsonString(context));
            // A step cancelled while running stays CANCELED; only a step still RUNNING gets
            // SUCCESSFUL or FAILED from its outcome.
            if (step.entity.getState() == SubtaskState.RUNNING) {
                setState(step, error == null ? SubtaskState.SUCCESSFUL : SubtaskState.FAILED);
            }
            // Any step that did not succeed, whether it failed or was cancelled, fails the run.
            run.failed |= step.entity.getState() != SubtaskState.SUCCESSFUL;
        }
    }

    /**
     * Each state change is saved at once, so the stored rows show progress while the task runs.
     */
    private void setState(Step step, SubtaskState state) {
        step.entity.setState(state);
        subtaskInstanceRepository.save(step.entity);
    }

    private void finish(Run run) {
        // A stopped run leaves the status and finish time to rollbackTask, which is waiting on
        // done.
        if (!run.stopped) {
            run.task.setStatus(run.failed ? SubtaskState.FAILED : SubtaskState.SUCCESSFUL);
            run.task.setFinishTime(OffsetDateTime.now());
        }
        // The run's context, with what laneless steps wrote, is saved even when the run was
        // stopped; lane copies are not merged back into it.
        run.task.setContext(JsonUtils.toJsonString(run.context));
        taskInstanceRepository.save(run.task);
        // Removed only after the save, so a rollback that finds no run sees the final rows.
        runs.remove(run.task.getId());
    }

    @RequiredArgsConstructor
    private static class Run {
        final TaskInstanceEntity task;
        final Context context;
        final List<Step> steps = new ArrayList<>();
        final Map<String, Context> laneContexts = new ConcurrentHashMap<>();
        /**
         * Written under the run's lock but read in finish and rollbackTask without it, hence
         * volatile.
         */
        volatile boolean failed;
        volatile boolean stopped;
        /**
         * Null until start runs, which inside a transaction waits for the commit.
         */
        CompletableFuture<Void> done;
    }

    @RequiredArgsConstructor
    private static class Step {
        final SubtaskInstanceEntity entity;
        final Task task;
        final String lane;
        /**
         * Set only while the step's task runs, and changed only under the run's lock.
         */
        volatile Thread thread;
    }
}
