/*
 * Guards the milestone set-day and cancel-day-one operations on list views: unless exactly one row
 * is selected, a tip is shown and the operation is cancelled. The two deprecated members do
 * nothing.
 */
package kd.pmc.pmts.business.task;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.mvc.list.ListView;

public class MileStoneSetDayHelper {

	public static void beforeSetDay(IFormView view, BeforeDoOperationEventArgs args) {
		// Only list views are checked; on other views the operation proceeds.
		if (view instanceof ListView) {
			int size = args.getListSelectedData().size();
			if (size != 1) {
				view.showTipNotification(ResManager.loadKDString("请选择一行数据。", "MileStoneSetDayHelper_0", "mmc-fmm-business", new Object[0]));
				args.setCancel(true);
			}
		}
	}

	/**
	 * Empty body, so calling it has no effect.
	 */
	@Deprecated
	public static void doSetDay(IFormView view, MessageBoxClosedEvent messageBoxClosedEvent, MessageBoxResult result) {
    }

	public static void beforeCancelDayOne(IFormView view, BeforeDoOperationEventArgs args) {
		if (view instanceof ListView) {
			int size = args.getListSelectedData().size();
			if (size != 1) {
				view.showTipNotification(ResManager.loadKDString("请选择一行数据。", "MileStoneSetDayHelper_0", "mmc-fmm-business", new Object[0]));
				args.setCancel(true);
			}
		}
	}

	@Deprecated
	private static String addInfoMsg(String infoMsg, String msg) {
		return infoMsg;
	}
}
