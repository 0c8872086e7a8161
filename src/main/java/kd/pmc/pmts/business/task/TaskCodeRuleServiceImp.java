/*
 * Empty implementation that ServiceFactory returns for "ITaskCodeRuleService".
 */
package kd.pmc.pmts.business.task;

public class TaskCodeRuleServiceImp implements ITaskCodeRuleService {
}
