/*
 * Declares an empty helper class with no fields or methods.
 */
package kd.pmc.pmts.business.helper;

public class PrmtTaskCodeRuleServiceHelper {}
