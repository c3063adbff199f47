/*
 * Plain mutable holder for one ride record: a work id, four state strings for dispatch, hurry,
 * payment and rating, the dispatch and reservation times, and a reservation flag. Nothing is
 * validated or derived, and each setter simply stores its argument.
 */
package com.obtetec.gettaxi.bean;

public class RidecepBean {
    private String workId;
    private String dispatchState; //派車狀態
    private String hurryState; //是否要快點
    private String payState; //付款狀態
    private String commentState; //評等狀態
    /**
     * Both times are boxed Long, so they stay null until set, and unboxing an unset value into a
     * long throws NullPointerException.
     */
    private Long _When; //派車時間
    private Long _ReserveWhen; //預約時間
    private boolean isReserve;

    public RidecepBean() {

    }

    public String getWorkId() {
        return workId;
    }

    public void setWorkId(String workId) {
        this.workId = workId;
    }

    public String getDispatchState() {
        return dispatchState;
    }

    public void setDispatchState(String dispatchState) {
        this.dispatchState = dispatchState;
    }

    public String getHurryState() {
        return hurryState;
    }

    public void setHurryState(String hurryState) {
        this.hurryState = hurryState;
    }

    public String getPayState() {
        return payState;
    }

    public void setPayState(String payState) {
        this.payState = payState;
    }

    public Long getWhen() {
        return _When;
    }

    public void setWhen(Long when) {
        this._When = when;
    }

    public Long getReserveWhen() {
        return this._ReserveWhen;
    }

    public void setReserveWhen(Long reserveWhen) {
        this._ReserveWhen = reserveWhen;
    }

    public String getCommentState() {
        return commentState;
    }

    public void setCommentState(String commentState) {
        this.commentState = commentState;
    }

    /**
     * Defaults to false on a new instance, so a record counts as not reserved until
     * setReserve(true) is called.
     */
    public boolean isReserve() {
        return isReserve;
    }

    public void setReserve(boolean isReserve) {
        this.isReserve = isReserve;
    }
}
