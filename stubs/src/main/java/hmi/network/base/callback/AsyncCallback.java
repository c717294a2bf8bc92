// Stand-in for the outside hmi device library (hmi.network.base.callback.AsyncCallback): the
// callback through which its asynchronous calls report.
package hmi.network.base.callback;

public interface AsyncCallback<T> {

    void onFailure(Exception e);

    void onSuccess(T result);
}
