// Stand-in for the cost cloud (macc/cad syncCostBomService), written from this project's callers.
package kd.bos.stub;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Takes BOMs in as {"entity":..,"bomIds":[..]}: refuses ids that are not stored BOMs, keeps the others' calls. */
public class CostBomSyncService extends Receiver {
    @Override
    public Object invoke(String method, Object[] args) {
        JSONObject json = JSONObject.parseObject((String) args[0]);
        List<Long> ids = json.getJSONArray("bomIds").toJavaList(Long.class);
        Set<Long> stored = QueryServiceHelper.query(json.getString("entity"), "id",
            new QFilter("id", "in", ids).toArray()).stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
        ids.removeAll(stored);
        if (!ids.isEmpty()) {
            throw new KDBizException("BOM不存在：" + ids);
        }
        return super.invoke(method, args);
    }
}
