package kd.pmc.pmts.business.task;

import java.util.List;
import java.util.Map;

/**
 * 校验项目任务的计划时间是否超出关联里程碑的时间节点
 */
public interface TaskSaveStageService {

    /**
     * @param project  项目id
     * @param taskList 任务：id、projectstage（项目阶段id集合）、planstartdate、planenddate
     * @return key 任务id，value 提示信息；为空表示都符合
     */
    Map<Long, String> getTaskProjectStageMsg(Long project, List<Map<String, Object>> taskList);
}
