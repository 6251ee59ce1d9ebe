/*
 * Base for database AsyncTasks tied to an activity. The activity is held by a weak reference and
 * supplies the DbInvoker that executeTask runs against off the UI thread. An optional progress
 * dialog covers the run, and cancelling it cancels the task. Any Throwable from the work is stored
 * and sent to the Result's onException on the UI thread; otherwise the result goes to onComplete.
 */
package com.garvitro.aapi.fragement;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.garvitro.aapi.activity.AbstractActivity;
import com.garvitro.aapi.db.invoker.DbInvoker;
import com.garvitro.aapi.exception.FunctionalException;

import java.lang.ref.WeakReference;

public abstract class AbstractTask<P,T> extends AsyncTask<P, Integer, T> implements DialogInterface.OnCancelListener {

    /**
     * The weak reference lets an activity that was closed mid-task be collected; each callback
     * checks get() before using it.
     */
    private final WeakReference<AbstractActivity> context ;
    private final Result<T> resultHandler;
    private final boolean showProgress;
    private final boolean cancelable;
    private ProgressDialog dlg;
    private Throwable exception;
    
    /**
     * @param context
     * @param resultHandler
     */
    protected AbstractTask(AbstractActivity context, boolean isCancelable, boolean showProgress, Result<T> resultHandler) {
        this.context = new WeakReference<AbstractActivity>(context);
        this.showProgress = showProgress;
        this.cancelable = isCancelable;
        this.resultHandler = resultHandler;
    }

    /**
     * To execute the task
     * @param service db service
     * @return
     */
    protected abstract T executeTask(DbInvoker service, P ... params) throws FunctionalException;

    /**
     * @param context
     * @param isCancelable
     * @param resultHandler
     */
    protected AbstractTask(AbstractActivity context, boolean isCancelable, Result<T> resultHandler) {
        this(context, isCancelable,true, resultHandler);
    }

    /**
     * @param context
     * @param resultHandler
     */
    protected AbstractTask(AbstractActivity context, Result<T> resultHandler) {
        // The two-argument form sets both the cancelable and showProgress flags to true.
        this(context, true,true,resultHandler);
    }

    /* Before starting background thread Show Progress Dialog */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(showProgress && context.get() != null){
            // This task is registered as the dialog's cancel listener, so cancelling the dialog
            // reaches onCancel and cancels the task.
            dlg = ProgressDialog.show(context.get(),null,null,cancelable,true, this);
            dlg.show();
        }
    }

    /**
     * Handle Exception
     * 
     * @param t
     */
    protected void onException(Throwable t){
        if (resultHandler != null)
            resultHandler.onException(t);
    }

    /* Execute Task in Background */
    @Override
    protected final T doInBackground(P ... params) {
        // A failed task returns null, and the caught Throwable is kept in exception so
        // onPostExecute can send it to the handler on the UI thread.
        T result = null;
        try {
            DbInvoker service = context.get().getDbService();
            result = executeTask(service, params);
        } catch (Throwable t) {
            t.printStackTrace();
            exception = t;
        }
        return result;
    }

    @Override
    protected void onPostExecute(T result) {
        super.onPostExecute(result);
        // The dialog is dismissed first, whether the task failed, succeeded or was cancelled.
        if(dlg != null && dlg.isShowing())
            dlg.dismiss();
        // Results are dropped when the task was cancelled or the activity is gone.
        if (!isCancelled() && context.get() != null) {
            if(exception != null)
                onException(exception);
            else if (resultHandler != null) {
            	// A handler that is a Fragment gets onComplete only while it is still added and
            	// not detached or being removed; the exception path skips this check.
            	if (resultHandler instanceof Fragment) {
            		Fragment frg = (Fragment) resultHandler;
            		if(!frg.isAdded() || frg.isDetached() || frg.isRemoving())
            			return;
            	}
                resultHandler.onComplete(result);
            }
        }
    }

    public void onCancel(DialogInterface dialog) {
        super.cancel(true);
    }

    /**
     * @return
     */
    protected AbstractActivity getContext(){
        return context.get();
    }

    public interface Result<D>{
        /**
         * fail to execute the task
         * @param t
         */
        public void onException(Throwable t);

        /**
         * perform action after operation complete
         */
        public void onComplete(D data);
    }

	/**
	 * Builds a label from the activity's class name and, when the handler is an AbstractFragment,
	 * its class name, each followed by two spaces; it is empty if neither applies.
	 */
	public String getTaskDescription() {
		AbstractActivity a = context.get();
		StringBuilder sb = new StringBuilder();
		if(a != null){
			sb.append(a.getClass().getName()).append("  ");
		}
		if(resultHandler instanceof AbstractFragment){
			sb.append(resultHandler.getClass().getName()).append("  ");
		}
		return sb.toString();
	}
}
