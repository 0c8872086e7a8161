/*
 * Empty interface, resolved by name through ServiceFactory.
 */
package kd.pmc.pmts.business.task;

public interface ITaskCodeRuleService {
}
