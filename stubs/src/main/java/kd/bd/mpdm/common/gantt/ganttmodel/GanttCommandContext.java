// Stand-in for the kd.bd.mpdm module (Gantt framework), written from this project's callers.
package kd.bd.mpdm.common.gantt.ganttmodel;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/** A command from the Gantt page: the view, its page cache and the command's arguments (JSON). */
public class GanttCommandContext {
    private IFormView view;
    private String eArgs;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public String geteArgs() {
        return eArgs;
    }

    public void seteArgs(String eArgs) {
        this.eArgs = eArgs;
    }
}
