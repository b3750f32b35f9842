/*
 * Stand-in for the shared library's multi-threaded batch job. The caller gives it the ids of each
 * data key (addData), then runs it (execute): a job started from a page opens its progress dialog,
 * beforePrepareDataBatch runs once, the ids of each key are read in batches on a pool of threads
 * (queryData), the batches are handled one after the other in order (handleData), and
 * afterHandleDataBatch runs once with status 0 when everything went through, 1 otherwise.
 */
package kd.sit.sitbp.common.util.async.model.assign;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.DataItem;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.async.enums.MultiThreadCase;

public abstract class AssignMultiThreadTask<T> {

    private static final int BATCH_SIZE = 1000;

    private static final ExecutorService POOL = Executors.newFixedThreadPool(2, job -> {
        Thread thread = new Thread(job, "sit-assign-task");
        thread.setDaemon(true);
        return thread;
    });

    protected ProcessHandler processHandler;

    protected final Map<String, DataItem<T>> dataItemMap = new LinkedHashMap<>();

    protected final FinalResult<T> finalResult = new FinalResult<>();

    private MultiThreadCase handleCase;

    public void setHandleCase(MultiThreadCase handleCase) {
        this.handleCase = handleCase;
    }

    /** The ids of one data key (the caller's part). */
    public void addData(String dataKey, List<?> ids) {
        dataItemMap.put(dataKey, new DataItem<>(ids));
    }

    public int getTotalSize() {
        return dataItemMap.values().stream().mapToInt(item -> item.getIds().size()).sum();
    }

    public BaseResult<?> execute() {
        if (handleCase == MultiThreadCase.BY_ACTION) {
            processHandler = openProcessHandler();
        }
        int status = 0;
        try {
            BaseResult<?> prepared = beforePrepareDataBatch();
            status = prepared != null && prepared.isSuccess() ? runBatches() : 1;
        } catch (RuntimeException e) {
            appendLog("batch job failed: " + e);
            status = 1;
        }
        return afterHandleDataBatch(status);
    }

    private int runBatches() {
        RequestContext context = RequestContext.get();
        int status = 0;
        for (Map.Entry<String, DataItem<T>> item : dataItemMap.entrySet()) {
            List<Future<List<T>>> queries = new ArrayList<>();
            for (List<?> ids : SITListUtil.split(new ArrayList<>(item.getValue().getIds()), BATCH_SIZE)) {
                queries.add(POOL.submit(() -> {
                    RequestContext.copyAndSet(context);
                    return queryData(item.getKey(), ids);
                }));
            }
            for (int index = 0; index < queries.size(); index++) {
                AssignDataBatch<T> batch = new AssignDataBatch<>(item.getKey(), index, (int) item.getValue().handleNum());
                try {
                    batch.setDataList(queries.get(index).get());
                } catch (Exception e) {
                    appendLog("query of " + item.getKey() + " failed: " + e);
                    return 1;
                }
                BatchResult<T> result = handleData(batch);
                item.getValue().addHandled(batch.getDataList().size());
                if (result.isSuccess()) {
                    finalResult.getSuccessResult().addAll(batch.getDataList());
                } else {
                    finalResult.getFailResultOriginal().addAll(result.getFailResult());
                    status = 1;
                }
                appendLog(item.getKey() + ": " + item.getValue().handleNum() + " handled");
            }
        }
        return status;
    }

    protected ProcessHandler openProcessHandler() {
        return null;
    }

    protected abstract BaseResult<?> beforePrepareDataBatch();

    protected abstract List<T> queryData(String key, List<?> ids);

    protected abstract BatchResult<T> handleData(DataBatch<T> dataBatch);

    protected abstract BaseResult<T> afterHandleDataBatch(int status);

    protected void appendLog(String msg) {
    }

    /** The rows handled, and the rows whose handling failed. */
    public static class FinalResult<T> {

        private final List<T> successResult = new ArrayList<>();

        private final List<T> failResultOriginal = new ArrayList<>();

        public List<T> getSuccessResult() {
            return successResult;
        }

        public List<T> getFailResultOriginal() {
            return failResultOriginal;
        }
    }
}
