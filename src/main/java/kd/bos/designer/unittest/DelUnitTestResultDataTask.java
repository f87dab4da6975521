/*
 * A scheduled task that deletes rows of t_bas_unitestresultdetail whose end time is seven or more
 * days old. execute computes the cutoff and runs one delete on the basedata route in a new
 * transaction. On failure it logs the error, marks the transaction for rollback and throws a
 * KDException with the SQL error code. setTaskId and stop do nothing.
 */
package kd.bos.designer.unittest;

import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.Task;

/**
 * 调度器：删除单元测试7天前的数据
 */
public class DelUnitTestResultDataTask implements Task {

    private Log log = LogFactory.getLog(DelUnitTestResultDataTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        this.deleteUnitResultData();

    }

    /**
     * 删除比当前时间早7天的数据
     */
    private void deleteUnitResultData() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Calendar moves back across month boundaries, so a run on day 10 at 09:00 gives a cutoff
        // of day 3 at 09:00, and the comparison is <=, so rows ending exactly at the cutoff are
        // deleted too.
        calendar.add(Calendar.DAY_OF_MONTH, -7);
        Date cutoffDate = calendar.getTime();
        SqlParameter[] sqlParams = new SqlParameter[1];
        sqlParams[0] = new SqlParameter(":fenddatetime", Types.DATE, cutoffDate);
        // requiresNew keeps this delete out of any caller's transaction, so marking rollback
        // undoes only this delete.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                String deleteSql = "delete from t_bas_unitestresultdetail where fenddatetime <= ?";
                DB.execute(DBRoute.basedata, deleteSql, sqlParams);
            } catch (Exception sqlException) {
                log.error(sqlException);
                handle.markRollback();
                throw new KDException(BosErrorCode.sQL, new Object[]{sqlException});
            }
        }
    }

    @Override
    public void setTaskId(String s) {

    }

    @Override
    public void stop() throws KDException {

    }
}
